// Replacement for outside code (fig library): a bijection between objects and 0..size()-1.
package fig.basic;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Indexer<E> extends AbstractList<E> {
  private final List<E> objects = new ArrayList<E>();
  private final Map<E, Integer> indices = new HashMap<E, Integer>();

  @Override
  public boolean add(E e) {
    if (indices.containsKey(e)) return false;
    indices.put(e, objects.size());
    objects.add(e);
    return true;
  }

  public E getObject(int i) { return objects.get(i); }

  public int getIndex(E e) { return indexOf(e); }

  @Override
  public int indexOf(Object o) {
    Integer i = indices.get(o);
    return i == null ? -1 : i;
  }

  @Override
  public boolean contains(Object o) { return indices.containsKey(o); }

  @Override
  public E get(int i) { return objects.get(i); }

  @Override
  public int size() { return objects.size(); }
}
