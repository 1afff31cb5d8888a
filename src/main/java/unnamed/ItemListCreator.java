/*
 * Rebuilds an ItemList from a safe-parcel object in which field 1 is an int count and field 2 is a
 * typed list of ListItem.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import java.util.ArrayList;

public final class ItemListCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int objectEnd = SafeParcelReader.validateObjectHeader(parcel);
        ArrayList fieldDataList = null;
        int itemCount = 0;
        // Fields are read in whatever order they appear until the object's end. Unknown ids are
        // skipped, so newer writers with extra fields still parse. A field that never appears
        // keeps its default of 0 or null.
        while (parcel.dataPosition() < objectEnd) {
            int fieldHeader = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(fieldHeader);
            if (fieldId != 1) {
                if (fieldId != 2) {
                    SafeParcelReader.skipUnknownField(parcel, fieldHeader);
                } else {
                    fieldDataList = SafeParcelReader.createTypedList(parcel, fieldHeader, ListItem.CREATOR);
                }
            } else {
                itemCount = SafeParcelReader.readInt(parcel, fieldHeader);
            }
        }
        // Fails if reading stopped anywhere other than the recorded end of the object.
        SafeParcelReader.ensureAtEnd(parcel, objectEnd);
        return new ItemList(itemCount, fieldDataList);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ItemList[size];
    }
}
