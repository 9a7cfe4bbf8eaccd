/*
 * ArrayList whose remove(int), remove(Object) and removeAll each print a line to standard output
 * before removing. The add and addAll overrides only pass on to ArrayList, and the no-argument add
 * does nothing.
 */
package cn.com.teltavio.core.util;

import java.util.ArrayList;
import java.util.Collection;

public class MyArrayList<E> extends ArrayList<E> {


    public void add()
    {
        
    }
    @Override
    public boolean add(E object) {
        return super.add(object);
    }

    @Override
    public void add(int index, E object) {
        super.add(index, object);
    }
    @Override
    public boolean addAll(Collection<? extends E> collection) {
        return super.addAll(collection);
    }

    @Override
    public boolean addAll(int index, Collection<? extends E> collection) {
        return super.addAll(index, collection);
    }

    @Override
    public E remove(int index) {
    	System.out.println("in remove int ");
        return super.remove(index);
    }

    @Override
    public boolean remove(Object object) {
    	System.out.println("in remove ");
        return super.remove(object);
    }
    @Override
    public boolean removeAll(Collection<?> collection) {
    	System.out.println("in removeAll ");
        return super.removeAll(collection);
    }
}
