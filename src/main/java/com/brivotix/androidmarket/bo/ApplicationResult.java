package com.brivotix.androidmarket.bo;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * The subclass fields are appended after the superclass fields in the stream. A reader must
 * consume the superclass part first.
 */
public final class ApplicationResult extends ApplicationSearchResult implements Externalizable {

   /** The Constant serialVersionUID. */
   private static final long serialVersionUID = 4353832994190131603L;

   /** The application url. */
   public String applicationUrl;

   /** The comments. */
   public ApplicationComments comments;

   /** The application version code. */
   public int applicationVersionCode;

   /** The application description. */
   public String applicationDescription;

   /** The application category. */
   public String applicationCategory;

   /** The application editor. */
   public String applicationEditor;

   /** The application size in bytes. */
   public int applicationSizeInBytes;

   /** The application price. */
   public float applicationPrice;

   /** The application price currency. */
   public String applicationPriceCurrency;

   /**
    * Instantiates a new application result.
    */
   public ApplicationResult() {
   }

   /**
    * Instantiates a new application result.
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
    * @param applicationUrl
    *           the application url
    * @param comments
    *           the comments
    * @param applicationVersionCode
    *           the application version code
    * @param applicationDescription
    *           the application description
    * @param applicationCategory
    *           the application category
    * @param applicationEditor
    *           the application editor
    * @param applicationSizeInBytes
    *           the application size in bytes
    * @param applicationPrice
    *           the application price
    * @param applicationPriceCurrency
    *           the application price currency
    */
   public ApplicationResult(final String applicationId, final String applicationPackageName,
      final String applicationName, final String applicationVersionName,
      final String applicationAverageRating, final int applicationRatingsCount,
      final String applicationUrl, final ApplicationComments comments,
      final int applicationVersionCode, final String applicationDescription,
      final String applicationCategory, final String applicationEditor,
      final int applicationSizeInBytes, final float applicationPrice,
      final String applicationPriceCurrency) {
      // The comments count is always 0 for objects built with this constructor. The full comments
      // travel in the comments field instead.
      super(applicationId, applicationPackageName, applicationName, applicationVersionName,
         applicationAverageRating, applicationRatingsCount, 0);
      // Url and currency are turned from null into "" so that writeUTF accepts them. Description,
      // category and editor get no default and must be non-null whenever applicationId is set.
      this.applicationUrl = (applicationUrl == null) ? "" : applicationUrl;
      this.comments = comments;
      this.applicationVersionCode = applicationVersionCode;
      this.applicationDescription = applicationDescription;
      this.applicationCategory = applicationCategory;
      this.applicationEditor = applicationEditor;
      this.applicationSizeInBytes = applicationSizeInBytes;
      this.applicationPrice = applicationPrice;
      this.applicationPriceCurrency = (applicationPriceCurrency == null) ? "" : applicationPriceCurrency;
   }

   /*
    * (non-Javadoc)
    * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
    */
   public void readExternal(final ObjectInput objectInput) throws IOException, ClassNotFoundException {
      // This must run first. It consumes the superclass part of the stream and sets applicationId,
      // which the check below depends on.
      super.readExternal(objectInput);
      // The detail fields are only present when an application ID is set.
      if (super.applicationId != null) {
         // Order must match writeExternal exactly: url, version code, description, category,
         // editor, size, price, currency, comments. Without an ID, these fields keep their
         // constructor defaults: null strings and zero numbers.
         this.applicationUrl = objectInput.readUTF();
         this.applicationVersionCode = objectInput.readInt();
         this.applicationDescription = objectInput.readUTF();
         this.applicationCategory = objectInput.readUTF();
         this.applicationEditor = objectInput.readUTF();
         this.applicationSizeInBytes = objectInput.readInt();
         this.applicationPrice = objectInput.readFloat();
         this.applicationPriceCurrency = objectInput.readUTF();
         // Comments are last and read with readObject, so a null comments object round-trips as
         // null.
         this.comments = (ApplicationComments) objectInput.readObject();
      }
   }

   /*
    * (non-Javadoc)
    * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
    */
   public void writeExternal(final ObjectOutput objectOutput) throws IOException {
      super.writeExternal(objectOutput);
      // The detail fields are only written when an application ID is set.
      if (super.applicationId != null) {
         objectOutput.writeUTF(this.applicationUrl);
         objectOutput.writeInt(this.applicationVersionCode);
         objectOutput.writeUTF(this.applicationDescription);
         objectOutput.writeUTF(this.applicationCategory);
         objectOutput.writeUTF(this.applicationEditor);
         objectOutput.writeInt(this.applicationSizeInBytes);
         objectOutput.writeFloat(this.applicationPrice);
         objectOutput.writeUTF(this.applicationPriceCurrency);
         objectOutput.writeObject(this.comments);
      }
   }

}
