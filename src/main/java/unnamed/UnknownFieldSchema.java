/*
 * Adapts UnknownFieldSet to the FieldSchema operations. It reads unknown fields from a
 * MessageHolder, writes them back, merges, sizes and serialises them. Every argument is cast, so
 * passing the wrong type throws ClassCastException.
 */
package unnamed;

public final class UnknownFieldSchema extends FieldSchema {
    @Override
    public final int getSerializedSize(Object object) {
        return ((UnknownFieldSet) object).getSerializedSize();
    }

    @Override
    public final int getSerializedSizeAsMessageSet(Object object) {
        return ((UnknownFieldSet) object).getSerializedSizeAsMessageSet();
    }

    @Override
    public final Object getFromMessage(Object object) {
        return ((MessageHolder) object).unknownFields;
    }

    @Override
    public final Object merge(Object first, Object second) {
        // If the second set equals the shared default instance, first is returned as is with no
        // copy. Otherwise a mutable copy combining both sets is returned.
        UnknownFieldSet defaultUnknownFields = UnknownFieldSet.getDefaultInstance();
        UnknownFieldSet secondUnknownFields = (UnknownFieldSet) second;
        return secondUnknownFields.equals(defaultUnknownFields) ? first : UnknownFieldSet.mutableCopyOf((UnknownFieldSet) first, secondUnknownFields);
    }

    @Override
    public final Object newBuilder() {
        return UnknownFieldSet.newInstance();
    }

    /**
     * The field number is shifted left by three, leaving the low wire-type bits at 0, which is the
     * protobuf varint wire type. For example, field 5 becomes 40.
     */
    @Override
    public final void addVarint(Object fields, int tag, long value) {
        ((UnknownFieldSet) fields).storeField(tag << 3, Long.valueOf(value));
    }

    @Override
    public final void makeImmutable(Object message) {
        ((MessageHolder) message).unknownFields.makeImmutable();
    }

    @Override
    public final void setToMessage(Object message, Object fields) {
        ((MessageHolder) message).unknownFields = (UnknownFieldSet) fields;
    }

    @Override
    public final void writeTo(Object object, FieldWriter writer) {
        ((UnknownFieldSet) object).writeTo(writer);
    }
}
