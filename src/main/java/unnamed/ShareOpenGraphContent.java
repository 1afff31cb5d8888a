package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A {@link OpenGraphValueContainer} for sharing a single object in the Open Graph.
 */

public final class ShareOpenGraphContent extends OpenGraphValueContainer<ShareOpenGraphContent, ShareOpenGraphContent.Builder> {

    /**
     * Returns the type of the object represented by the content.
     * @return The type of the object represented by the content.
     */
    public String getContentType() {
        // This getter and setContentType share the "og:type" key.
        return getString("og:type");
    }

    /**
     * Required by Parcelable. Rebuilds content through the Parcel constructor.
     */
    public static final Parcelable.Creator<ShareOpenGraphContent> CREATOR = new Parcelable.Creator<ShareOpenGraphContent>() {
        @Override
        public ShareOpenGraphContent createFromParcel(Parcel parcel) {
            return new ShareOpenGraphContent(parcel);
        }

        @Override
        public ShareOpenGraphContent[] newArray(int size) {
            return new ShareOpenGraphContent[size];
        }
    };

    public ShareOpenGraphContent(Parcel parcel) {
        super(parcel);
    }

    public ShareOpenGraphContent(Builder builder) {
        super(builder);
    }

    /**
     * Builder for the ShareOpenGraphContent.
     */
    public static final class Builder extends OpenGraphValueContainer.Builder<ShareOpenGraphContent, Builder> {

        public Builder copyFrom(ShareOpenGraphContent content) {
            // A null content leaves the builder unchanged. Otherwise the values are copied and
            // then the content type is set.
            return content == null ? this
                    : super.copyValuesFrom(content)
                    .setContentType(content.getContentType());
        }

        public Builder readFrom(Parcel parcel) {
            // Reads a nested parcelable with this class's loader. If it is null, the builder is
            // unchanged.
            return copyFrom(parcel.readParcelable(ShareOpenGraphContent.class.getClassLoader()));
        }

        /**
         * Each call creates new content from the builder's current values.
         */
        public ShareOpenGraphContent build() {
            return new ShareOpenGraphContent(this);
        }

        /**
         * Sets the type of the object represented by the content.
         * @param contentType The type of the object represented by the content.
         * @return The builder.
         */
        public Builder setContentType(String contentType) {
            putString("og:type", contentType);
            return this;
        }
    }

}
