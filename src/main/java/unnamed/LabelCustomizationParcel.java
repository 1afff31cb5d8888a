/*
 * Carries a LabelCustomization through an Android Parcel. writeToParcel writes the three body-text
 * settings and the three heading settings, and the Parcel constructor reads them back in the same
 * order. Both sides must keep that order identical.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.cardinalcommerce.shared.userinterfaces.LabelCustomization;

public class LabelCustomizationParcel extends BaseCustomizationState {

    /**
     * Starts with LabelCustomization's own defaults, and the Parcel constructor overrides only the
     * fields that arrive with a value.
     */
    public final LabelCustomization labelCustomization = new LabelCustomization();

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this creator to rebuild single instances and arrays when unparcelling.
     */
    public static final Parcelable.Creator<LabelCustomizationParcel> CREATOR =
            new Parcelable.Creator<LabelCustomizationParcel>() {
                @Override
                public LabelCustomizationParcel createFromParcel(Parcel in) {
                    return new LabelCustomizationParcel(in);
                }

                @Override
                public LabelCustomizationParcel[] newArray(int size) {
                    return new LabelCustomizationParcel[size];
                }
            };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(labelCustomization.getTextFontName());
        dest.writeString(labelCustomization.getTextColor());
        dest.writeInt(labelCustomization.getTextFontSize());
        dest.writeString(labelCustomization.getHeadingTextColor());
        dest.writeString(labelCustomization.getHeadingTextFontName());
        dest.writeInt(labelCustomization.getHeadingTextFontSize());
    }

    /**
     * Leaves every label setting at LabelCustomization's defaults.
     */
    public LabelCustomizationParcel() {

    }

    /**
     * Reads all six values before applying any of them, so the read sequence mirrors writeToParcel
     * exactly.
     */
    public LabelCustomizationParcel(Parcel in) {
        String textFontName = in.readString();
        String textColor = in.readString();
        int textFontSize = in.readInt();
        String headingColor = in.readString();
        String headingFontName = in.readString();
        int headingFontSize = in.readInt();
        // A null string or a zero size counts as unset and keeps the default, so a font size of 0
        // never survives the round trip.
        if (textFontName != null) {
            labelCustomization.setTextFontName(textFontName);
        }
        if (textColor != null) {
            labelCustomization.setTextColor(textColor);
        }
        if (textFontSize != 0) {
            labelCustomization.setTextFontSize(textFontSize);
        }
        if (headingColor != null) {
            labelCustomization.setHeadingTextColor(headingColor);
        }
        if (headingFontName != null) {
            labelCustomization.setHeadingTextFontName(headingFontName);
        }
        if (headingFontSize != 0) {
            labelCustomization.setHeadingTextFontSize(headingFontSize);
        }
    }

}
