/*
 * Carries a TextBoxCustomization across an Android Parcel. writeToParcel writes font name, text
 * color, font size, border width, border color and corner radius in a fixed order, and the Parcel
 * constructor, reached through CREATOR, reads them back in that same order. Reordering only one
 * side would put values into the wrong fields.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.cardinalcommerce.shared.userinterfaces.TextBoxCustomization;

public class TextBoxParcelable extends BaseCustomizationState {
    public final TextBoxCustomization customization = new TextBoxCustomization();

    public TextBoxParcelable() {
    }

    /**
     * Every field is read before any is applied, so the read sequence matches writeToParcel even
     * when some values are then skipped.
     */
    public TextBoxParcelable(final Parcel in) {
        final String textFontName = in.readString();
        final String textColor = in.readString();
        final int textFontSize = in.readInt();
        final int borderWidth = in.readInt();
        final String borderColor = in.readString();
        final int cornerRadius = in.readInt();

        // A null string or a zero int leaves the customization's own default in place, so a
        // written border width of 0 comes back as that default rather than as 0.
        if (textFontName != null) {
            this.customization.setTextFontName(textFontName);
        }

        if (textColor != null) {
            this.customization.setTextColor(textColor);
        }

        if (textFontSize != 0) {
            this.customization.setTextFontSize(textFontSize);
        }

        if (borderWidth != 0) {
            this.customization.setBorderWidth(borderWidth);
        }

        if (borderColor != null) {
            this.customization.setBorderColor(borderColor);
        }

        if (cornerRadius != 0) {
            this.customization.setCornerRadius(cornerRadius);
        }
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(this.customization.getTextFontName());
        dest.writeString(this.customization.getTextColor());
        dest.writeInt(this.customization.getTextFontSize());
        dest.writeInt(this.customization.getBorderWidth());
        dest.writeString(this.customization.getBorderColor());
        dest.writeInt(this.customization.getCornerRadius());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<TextBoxParcelable> CREATOR = new Parcelable.Creator<TextBoxParcelable>() {
        @Override
        public TextBoxParcelable createFromParcel(final Parcel in) {
            return new TextBoxParcelable(in);
        }

        @Override
        public TextBoxParcelable[] newArray(final int size) {
            return new TextBoxParcelable[size];
        }
    };
}
