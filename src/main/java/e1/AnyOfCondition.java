package e1;

import java.util.ArrayList;

/**
 * True when at least one child holds. With no children it is false.
 */
public final class AnyOfCondition implements b_2 {
    public final ArrayList children = new ArrayList();

    @Override
    public final boolean a() {
        int size = this.children.size();
        boolean anyMatched = false;
        // Every child is evaluated, even after a match, so each child's a() always runs.
        for (int i = 0; i < size; i++) {
            if (((b_2) this.children.get(i)).a()) {
                anyMatched = true;
            }
        }
        return anyMatched;
    }
}
