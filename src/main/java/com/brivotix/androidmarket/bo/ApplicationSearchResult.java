package com.brivotix.androidmarket.bo;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Stream layout: a boolean flag, then the ID if the flag is true, then the package name, then the
 * remaining fields if the flag is true. Without an ID, the stream holds just false plus the
 * package name.
 */
public class ApplicationSearchResult implements Externalizable {

   /** The Constant serialVersionUID. */
   private static final long serialVersionUID = -2228926294131472698L;

   /**
    * The application ID. If this is null, only the package name is serialized.
    */
   public String applicationId;

   /** The application package name. */
   public String applicationPackageName;

   /** The application name. */
   public String applicationName;

   /** The application version name. */
   public String applicationVersionName;

   /** The average rating. */
   public String applicationAverageRating;

   /** The application ratings count. */
   public int applicationRatingsCount;

   /** The application comments count. */
   public int applicationCommentsCount;

   /**
    * Instantiates a new application search result.
    */
   public ApplicationSearchResult() {
   }

   /**
    * Instantiates a new application search result.
    *
    * @param applicationId
    *           the application id
    * @param applicationPackageName
    *           the application package name
    * @param applicationName
    *           the application name
    * @param applicationVersionName
    *           the application version name
    * @param applicationAverageRating
    *           the application average rating
    * @param applicationRatingsCount
    *           the application ratings count
    * @param applicationCommentsCount
    *           the application comments count
    */
   public ApplicationSearchResult(final String applicationId, final String applicationPackageName,
      final String applicationName, final String applicationVersionName,
      final String applicationAverageRating, final int applicationRatingsCount,
      final int applicationCommentsCount) {
      super();
      this.applicationId = applicationId;
      this.applicationPackageName = applicationPackageName;
      this.applicationName = applicationName;
      this.applicationVersionName = applicationVersionName;
      this.applicationAverageRating = applicationAverageRating;
      this.applicationRatingsCount = applicationRatingsCount;
      this.applicationCommentsCount = applicationCommentsCount;
   }

   /*
    * (non-Javadoc)
    * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
    */
   public void readExternal(final ObjectInput objectInput) throws IOException, ClassNotFoundException {
      // The flag is written before any string, so the reader knows whether an ID and the detail
      // fields follow.
      final boolean hasId = objectInput.readBoolean();
      if (hasId) {
         this.applicationId = objectInput.readUTF();
      }
      // The package name is present in every stream, with or without an ID.
      this.applicationPackageName = objectInput.readUTF();
      // When there is no ID, these fields are left at the defaults of the no-arg instance, null
      // and 0.
      if (hasId) {
         this.applicationName = objectInput.readUTF();
         this.applicationVersionName = objectInput.readUTF();
         this.applicationAverageRating = objectInput.readUTF();
         this.applicationRatingsCount = objectInput.readInt();
         this.applicationCommentsCount = objectInput.readInt();
      }
   }

   /*
    * (non-Javadoc)
    * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
    */
   public void writeExternal(final ObjectOutput objectOutput) throws IOException {
      // A null ID is encoded by this flag, since writeUTF cannot write null. The package name is
      // always written, so it must be non-null. Name, version name and average rating must also be
      // non-null whenever an ID is set.
      final boolean hasId = (this.applicationId != null);
      objectOutput.writeBoolean(hasId);
      if (hasId) {
         objectOutput.writeUTF(this.applicationId);
      }
      objectOutput.writeUTF(this.applicationPackageName);
      if (hasId) {
         objectOutput.writeUTF(this.applicationName);
         objectOutput.writeUTF(this.applicationVersionName);
         objectOutput.writeUTF(this.applicationAverageRating);
         objectOutput.writeInt(this.applicationRatingsCount);
         objectOutput.writeInt(this.applicationCommentsCount);
      }
   }

}
