package org.op.tools.threading.pipeline;

/** an element of a pipeline queue: the order index and the payload */
public class QueueElement {
    /**
     * A shared end marker with index -1 and no payload.
     */
    public static final QueueElement DUMMY_LAST_ELEMENT = new QueueElement(-1, null);

    protected int index;
    protected Object element;

    public QueueElement(int index, Object element) {
        this.index = index;
        this.element = element;
    }

    public Object getElement() {
        return element;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
