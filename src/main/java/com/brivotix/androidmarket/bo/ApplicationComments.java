package com.brivotix.androidmarket.bo;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

/**
 * Externalizable needs the public no-arg constructor below, since deserialization creates the
 * instance with it and then calls readExternal.
 */
public final class ApplicationComments implements Externalizable {

   /** The Constant serialVersionUID. */
   private static final long serialVersionUID = 2447880406710069985L;

   /** The comments. */
   public List<Comment> comments;

   /** The user comment. */
   public Comment userComment;

   /**
    * Instantiates a new application comments.
    */
   public ApplicationComments() {
   }

   /**
    * Instantiates a new application comments.
    *
    * @param comments
    *           the comments
    * @param userComment
    *           the user comment
    */
   public ApplicationComments(final List<Comment> comments, final Comment userComment) {
      this.comments = comments;
      this.userComment = userComment;
   }

   /*
    * (non-Javadoc)
    * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
    */
   @SuppressWarnings("unchecked")
   public void readExternal(final ObjectInput objectInput) throws IOException, ClassNotFoundException {
      // Reads must follow the order of writeExternal: list first, then user comment. The cast is
      // unchecked, so a list holding other element types only fails later, when an element is
      // used.
      this.comments = (List<Comment>) objectInput.readObject();
      this.userComment = (Comment) objectInput.readObject();
   }

   /*
    * (non-Javadoc)
    * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
    */
   public void writeExternal(final ObjectOutput objectOutput) throws IOException {
      // Both are written with writeObject, so either may be null and reads back as null. A
      // non-null list must itself be serializable.
      objectOutput.writeObject(this.comments);
      objectOutput.writeObject(this.userComment);
   }

   /**
    * The Class Comment.
    */
   public static final class Comment implements Externalizable {

      /** The Constant serialVersionUID. */
      private static final long serialVersionUID = -1423423119506857825L;

      /** The author id. */
      public String authorId;

      /** The timestamp. */
      public long timestamp;

      /** The author nickname. */
      public String authorNickname;

      /** The rating. */
      public int rating;

      /** The text. */
      public String text;

      /**
       * Instantiates a new comment.
       */
      public Comment() {
      }

      /**
       * Instantiates a new comment.
       *
       * @param authorId
       *           the author id
       * @param timestamp
       *           the timestamp
       * @param authorNickname
       *           the author nickname
       * @param rating
       *           the rating
       * @param text
       *           the text
       */
      public Comment(final String authorId, final long timestamp, final String authorNickname,
         final int rating, final String text) {
         this.authorId = authorId;
         this.timestamp = timestamp;
         this.authorNickname = authorNickname;
         this.rating = rating;
         // Only text is turned from null into "", because writeUTF rejects null. authorId and
         // authorNickname get no default and must be non-null before writeExternal is called.
         this.text = (text == null) ? "" : text;
      }

      /*
       * (non-Javadoc)
       * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
       */
      public void readExternal(final ObjectInput objectInput) throws IOException, ClassNotFoundException {
         // Field order here is the wire format and must match writeExternal exactly. Reordering
         // either side makes existing streams unreadable.
         this.authorId = objectInput.readUTF();
         this.timestamp = objectInput.readLong();
         this.authorNickname = objectInput.readUTF();
         this.rating = objectInput.readInt();
         this.text = objectInput.readUTF();
      }

      /*
       * (non-Javadoc)
       * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
       */
      public void writeExternal(final ObjectOutput objectOutput) throws IOException {
         objectOutput.writeUTF(this.authorId);
         objectOutput.writeLong(this.timestamp);
         objectOutput.writeUTF(this.authorNickname);
         objectOutput.writeInt(this.rating);
         objectOutput.writeUTF(this.text);
      }

   }
}
