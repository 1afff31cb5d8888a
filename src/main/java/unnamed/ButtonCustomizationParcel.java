/*
 * Lets a ButtonCustomization cross an Android Parcel: writeToParcel writes its font name, text
 * color, font size, background color and corner radius, and the Parcel constructor rebuilds a
 * customization from them. Android uses CREATOR to call that constructor and to make typed arrays.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.cardinalcommerce.shared.userinterfaces.ButtonCustomization;

public class ButtonCustomizationParcel extends BaseCustomizationState {
    public static final Parcelable.Creator<ButtonCustomizationParcel> CREATOR = new Parcelable.Creator<ButtonCustomizationParcel>() {

        @Override // android.os.Parcelable.Creator
        public ButtonCustomizationParcel createFromParcel(Parcel parcel) {
            return new ButtonCustomizationParcel(parcel);
        }

        @Override // android.os.Parcelable.Creator
        public ButtonCustomizationParcel[] newArray(int size) {
            return new ButtonCustomizationParcel[size];
        }
    };
    /**
     * Public and final, so callers change the button style through its setters rather than by
     * swapping the object.
     */
    public final ButtonCustomization customization = new ButtonCustomization();

    public ButtonCustomizationParcel() {
    }

    @Override
    public int describeContents() {
        // Only strings and ints are written and no file descriptors, so no content flags are
        // reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.customization.getTextFontName());
        parcel.writeString(this.customization.getTextColor());
        parcel.writeInt(this.customization.getTextFontSize());
        parcel.writeString(this.customization.getBackgroundColor());
        parcel.writeInt(this.customization.getCornerRadius());
    }

    /**
     * Reads the five values in exactly the order writeToParcel writes them; a Parcel carries no
     * field names, so any change to one method's order must be made in the other or every later
     * value shifts.
     */
    public ButtonCustomizationParcel(Parcel parcel) {
        String textFontName = parcel.readString();
        String textColor = parcel.readString();
        int textFontSize = parcel.readInt();
        String backgroundColor = parcel.readString();
        int cornerRadius = parcel.readInt();
        // Null strings and zero values leave the customization defaults in place.
        if (textFontName != null) {
            this.customization.setTextFontName(textFontName);
        }

        if (textColor != null) {
            this.customization.setTextColor(textColor);
        }

        if (textFontSize != 0) {
            this.customization.setTextFontSize(textFontSize);
        }

        if (backgroundColor != null) {
            this.customization.setBackgroundColor(backgroundColor);
        }

        if (cornerRadius != 0) {
            this.customization.setCornerRadius(cornerRadius);
        }

    }
}
