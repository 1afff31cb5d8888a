package unnamed;

/** Composite implementation of the {@link MessageInfoFactory} registry. */
public final class CompositeMessageInfoFactory implements MessageInfoFactory {

    /**
     * Indicates whether the specified message type {@code clazz} is available for
     * creating a {@link MessageInfo}.
     */
    @Override
    public final boolean isSupported(Class clazz) {
        MessageInfoFactory factories[] = this.factories;
        // Only factories[0] and factories[1] are consulted, in that order. Fewer than two throws
        // ArrayIndexOutOfBoundsException, and any extra factories are ignored.
        for (int i = 0; i < 2; i++) {
            MessageInfoFactory factory = factories[i];
            if (factory.isSupported(clazz)) {
                return true;
            }
        }
        return false;
    }

    /** Gets the message info for the specified clazz. */
    @Override
    public final MessageInfo createMessageInfo(Class clazz) {
        MessageInfoFactory factories[] = this.factories;
        // The first factory that supports clazz wins, even if the second would also support it.
        for (int i = 0; i < 2; i++) {
            MessageInfoFactory factory = factories[i];
            if (factory.isSupported(clazz)) {
                return factory.createMessageInfo(clazz);
            }
        }

        throw new UnsupportedOperationException("No factory is available for message type: " +
                clazz.getName());
    }

    /**
     * Constructs a factory with the given array of internal factories. The first two factories are
     * checked in turn to see if it {@link MessageInfoFactory#isSupported(Class) isSupported} the
     * given message type. The first one to return {@code true} will be used. Once a factory is
     * found, it is invoked to create the {@link MessageInfo}.
     */
    public CompositeMessageInfoFactory(MessageInfoFactory... factories) {
        // The varargs array is kept as given, so later changes to an array a caller passed in
        // affect this factory.
        this.factories = factories;
    }

    public final MessageInfoFactory[] factories;
}
