/*
 * Rebuilds a ScopedRequest from a safe-parcel. It reads the object header to learn where the
 * object ends, then reads tagged fields up to that point: ints from field ids 1 to 3 and a Scope
 * array from id 4, skipping any other id. A field absent from the parcel keeps 0 or null.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class AuthRequestCreator implements Parcelable.Creator {
  @Override
  public final Object createFromParcel(Parcel parcel) {
    int objectEnd = SafeParcelReader.validateObjectHeader(parcel);
    int firstValue = 0;
    Scope[] scopes = null;
    int secondValue = 0;
    int thirdValue = 0;
    while (parcel.dataPosition() < objectEnd) {
      int header = SafeParcelReader.readHeader(parcel);
      switch (SafeParcelReader.getFieldId(header)) {
        case 1:
          firstValue = SafeParcelReader.readInt(parcel, header);
          break;
        case 2:
          secondValue = SafeParcelReader.readInt(parcel, header);
          break;
        case 3:
          thirdValue = SafeParcelReader.readInt(parcel, header);
          break;
        case 4:
          scopes = SafeParcelReader.createTypedArray(parcel, header, Scope.CREATOR);
          break;
        default:
          SafeParcelReader.skipUnknownField(parcel, header);
          break;
      }
    }
    // The read loop must stop exactly at the end given by the header, so an overrun is caught
    // here.
    SafeParcelReader.ensureAtEnd(parcel, objectEnd);
    return new ScopedRequest(firstValue, secondValue, thirdValue, scopes);
  }

  @Override
  public final Object[] newArray(int size) {
    return new ScopedRequest[size];
  }
}
