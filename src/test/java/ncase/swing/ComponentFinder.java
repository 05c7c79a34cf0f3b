package ncase.swing;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

/** The tests' search of a screen: every component of a type, in the order they are laid in. */
public class ComponentFinder {

    public static <T> List<T> find(Component c, Class<T> type) {
        List<T> l = new ArrayList<T>();
        if (type.isInstance(c)) l.add(type.cast(c));
        if (c instanceof Container)
            for (Component k : ((Container) c).getComponents()) l.addAll(find(k, type));
        return l;
    }
}
