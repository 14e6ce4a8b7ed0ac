package e1;

import java.util.ArrayList;

/**
 * True when at least one child holds. With no children it is false.
 */
public final class AnyOfCondition implements Condition {
    public final ArrayList children = new ArrayList();

    @Override
    public final boolean evaluate() {
        int size = this.children.size();
        boolean anyMatched = false;
        // Every child is evaluated, even after a match, so each child's evaluate() always runs.
        for (int i = 0; i < size; i++) {
            if (((Condition) this.children.get(i)).evaluate()) {
                anyMatched = true;
            }
        }
        return anyMatched;
    }
}
