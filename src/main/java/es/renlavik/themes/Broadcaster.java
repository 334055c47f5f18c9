/*
 * Keeps items in insertion order and passes each to a consumer; forEach walks a copy, so items
 * added during a pass wait for the next pass.
 */
package es.renlavik.themes;

import java.util.ArrayList;
import java.util.List;

class Broadcaster<L> {
    private List<L> items = new ArrayList<>();
    public void add(L item) {
        items.add(item);
    }
    public void forEach(ItemConsumer<L> consumer) {
        List<L> consumersCopy = new ArrayList<>(this.items);
        for (L item : consumersCopy) {
            consumer.accept(item);
        }
    }

    public interface ItemConsumer<L> {
        void accept(L item);
    }

}
