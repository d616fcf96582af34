// Stand-in for the host platform: a toolbar; its item clicks go to the listeners added here.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {
    private final List<ItemClickListener> listeners = new ArrayList<>();

    public Toolbar(String key) {
        super(key);
    }

    public void addItemClickListener(ItemClickListener listener) {
        listeners.add(listener);
    }

    public List<ItemClickListener> getItemClickListeners() {
        return listeners;
    }
}
