package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import java.util.ArrayList;

public final class ItemListCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int parcelId = SafeParcelReader.validateObjectHeader(parcel);
        ArrayList fieldDataList = null;
        int itemCount = 0;
        while (parcel.dataPosition() < parcelId) {
            int fieldHeader = SafeParcelReader.readHeader(parcel);
            int fieldType = SafeParcelReader.getFieldId(fieldHeader);
            if (fieldType != 1) {
                if (fieldType != 2) {
                    SafeParcelReader.skipUnknownField(parcel, fieldHeader);
                } else {
                    fieldDataList = SafeParcelReader.createTypedList(parcel, fieldHeader, ListItem.CREATOR);
                }
            } else {
                itemCount = SafeParcelReader.readInt(parcel, fieldHeader);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, parcelId);
        return new ItemList(itemCount, fieldDataList);
    }

    @Override
    public final Object[] newArray(int i) {
        return new ItemList[i];
    }
}
