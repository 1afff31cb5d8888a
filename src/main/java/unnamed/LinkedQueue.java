package unnamed;

import rx.internal.util.atomic.LinkedQueueNode;

/**
 * A linked queue that appends after the producer node and takes values from the node
 * following the consumer node.
 *
 * @param <E>
 */
public final class LinkedQueue<E> extends ConcurrentQueue<E> {

    public LinkedQueue() {
        // producer and consumer start on the same empty node
        setProducerNode(new LinkedQueueNode<E>());
        setConsumerNode(producerNode);
        consumerNode.soNext(null);
    }

    /**
     * Always returns true because the queue has no bound.
     */
    @Override
    public boolean offer(final E nextValue) {
        // Null is rejected because poll and peek use null to mean empty.
        if (null == nextValue) {
            throw new NullPointerException("null elements not allowed");
        }
        final LinkedQueueNode<E> nextNode = new LinkedQueueNode<E>(nextValue);
        // The node is linked before producerNode moves, and producerNode is a plain field, so only
        // one thread may offer.
        producerNode.soNext(nextNode);
        producerNode = nextNode;
        return true;
    }

    @Override
    public E poll() {
        // The consumer node is an emptied placeholder, and the oldest value sits in the node after
        // it.
        final LinkedQueueNode<E> nextNode = consumerNode.lvNext();
        if (nextNode != null) {
            // the value is nulled out because the node becomes the new consumer node
            final E nextValue = nextNode.getAndNullValue();
            consumerNode = nextNode;
            return nextValue;
        }

        return null;
    }

    @Override
    public E peek() {
        final LinkedQueueNode<E> nextNode = consumerNode.lvNext();
        if (nextNode != null) {
            return nextNode.lpValue();
        }
        return null;
    }
}
