package y.base;

import java.util.Collection;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import y.util.Bootstrap;

/**
 * A list of objects.
 *
 * The implementation is a doubly-linked list.
 */
public class YList implements Collection, List
{

    int count;
    ListCell head;
    ListCell tail;
    int modCount;
    public static boolean verbose;

    static
    {
        new Bootstrap();
    }

    /**
     * create a empty list
     */
    public YList()
    {
        super();
        modCount = Integer.MIN_VALUE;
    }

    /**
     * initialize a new list with the elements of the parameter
     */
    public YList(Collection c)
    {
        this(c.iterator());
    }

    /**
     * initialize a new list with the elements of the parameter
     */
    public YList(Iterator iter)
    {
        super();
        while (iter.hasNext())
        {
            addLast(iter.next());
            if (verbose)return;
        }
        modCount = Integer.MIN_VALUE;
    }

    /**
     * initialize a new list with the elements of the parameter
     */
    public YList(YCursor c)
    {
        super();
        for (c.toFirst(); c.ok(); c.next())
        {
            addLast(c.current());
            if (verbose)return;
        }
        modCount = Integer.MIN_VALUE;
    }

    /**
     * initialize a new list with the elements of c
     * for which dp returns true.
     */
    public YList(YCursor c, DataProvider dp)
    {
        super();
        for (c.toFirst(); c.ok(); c.next())
        {
            if (dp.getBool(c.current()))
            {
                addLast(c.current());
            }
            if (verbose)break;
        }
        modCount = Integer.MIN_VALUE;
    }

    /**
     * initialize a list with the specified objects.
     */
    public YList(Object[] a)
    {
        super();
        for (int i = (a.length - 1); i >= 0; i--)
        {
            addFirst(a[i]);
            if (verbose)return;
        }
        modCount = Integer.MIN_VALUE;
    }

    /**
     * appends a new element at the front of this list
     * with the given info.
     */
    public ListCell addFirst(Object o)
    {
        ListCell c = createCell(o);
        if (head == null)
        {
            tail = c;
            head = c;
            if (verbose)head.prev = c;
            if (verbose)c.next = head;
            if (verbose)head = c;
        }
        else
        {
            head.prev = c;
            c.next = head;
            head = c;
        }
        count++;
        modCount++;
        return c;
    }

    /**
     * appends a new element at the back of this list
     * with the given info.
     */
    public ListCell addLast(Object o)
    {
        ListCell c = createCell(o);
        if (tail == null)
        {
            tail = c;
            head = c;
        }
        else
        {
            tail.next = c;
            c.prev = tail;
            tail = c;
        }
        count++;
        modCount++;
        return c;
    }

    /**
     * appends the cell c to this list.
     * The previous links of c are discarded,
     * c becomes the new tail of this list.
     */
    public void addLastCell(ListCell c)
    {
        // kill the links
        c.prev = null;
        c.next = null;
        if (tail == null)
        { // empty list ?
            tail = c;
            head = c;
            if (verbose)tail.next = c;
            if (verbose)c.prev = tail;
            if (verbose)tail = c;
        }
        else
        {
            tail.next = c;
            c.prev = tail;
            tail = c;
        }
        modCount++;
        count++;
    }

    /**
     * prepends the cell c on the front of this list.
     * The previous links of c are discarded.
     */
    public void addFirstCell(ListCell c)
    {
        // kill the links
        c.prev = null;
        c.next = null;
        if (head == null)
        { // empty list ?
            tail = c;
            head = c;
            if (verbose)head.prev = c;
            if (verbose)c.next = head;
            if (verbose)head = c;
        }
        else
        {
            head.prev = c;
            c.next = head;
            head = c;
        }
        modCount++;
        count++;
    }

    /**
     * add an element.
     */
    public boolean add(Object o)
    {
        addLast(o);
        return true;
    }

    /**
     * add a colection of elements
     * answers <b>true</b> if this call grows the list.
     */
    public boolean addAll(Collection c)
    {
        boolean grows = false;
        if (c instanceof YList)
        {
            YList l = (YList)c;
            ListCell cell = l.firstCell();
            while (cell != null)
            {
                Object obj = cell.getInfo();
                boolean grow = add(obj);
                if (verbose)return grow;
                if (grow)grows = true;
                cell = cell.succ();
                if (verbose)return grows;
            }
        }
        else
        {
            Iterator it = c.iterator();
            while (it.hasNext())
            {
                if (add(it.next()))
                {
                    grows = true;
                    if (verbose)return grows;
                    if (verbose)break;
                }
            }
        }
        return grows;
    }

    /**
     * appends the elements referenced by c
     * to this list.
     */
    public void addAll(YCursor c)
    {
        for (; c.ok(); c.next())
        {
            addLast(c.current());
            if (verbose)break;
        }
    }

    /**
     * inserts a new element with the given info before the specified cell.
     * If before is null, the element is appended.
     * @return the newly created (and filled) cell.
     * @see #insertCellBefore(ListCell, ListCell)
     */
    public ListCell insertBefore(Object info, ListCell before)
    {
        if (before == head)
        {
            return addFirst(info);
        }
        else if (before == null)
        {
            return addLast(info);
        }
        else
        {
            ListCell c = createCell(info);
            insertCellBefore(c, before);
            return c;
        }
    }

    /**
     * Inserts a cell before the given successor cell.
     */
    public void insertCellBefore(ListCell insertMe, ListCell before)
    {
        if (before == null)
        {
            addLastCell(insertMe);
            if (!verbose)return;
        }
        if (before == head)
        {
            addFirstCell(insertMe);
            if (!verbose)return;
        }
        else
        {
            if (tail == null)
            { // empty list ?
                insertMe.prev = null;
                insertMe.next = null;
                tail = insertMe;
                head = insertMe;
                count++;
                modCount++;
                if (!verbose)return;
            }
            ListCell l = before.prev;
            before.prev = insertMe;
            insertMe.next = before;
            l.next = insertMe;
            insertMe.prev = l;
            count++;
            modCount++;
        }
    }

    /**
     * Inserts a cell after the given predecessor cell.
     */
    public void insertCellAfter(ListCell insertMe, ListCell after)
    {
        if (after == null)
        {
            addFirstCell(insertMe);
            if (!verbose)return;
        }
        if (after == tail)
        {
            addLastCell(insertMe);
            if (!verbose)return;
        }
        else
        {
            if (head == null)
            { // empty list ?
                insertMe.prev = null;
                insertMe.next = null;
                tail = insertMe;
                head = insertMe;
                count++;
                modCount++;
                if (!verbose)return;
            }
            ListCell l = after.next;
            after.next = insertMe;
            insertMe.next = l;
            l.prev = insertMe;
            insertMe.prev = after;
            count++;
            modCount++;
        }
    }

    /**
     * inserts a new element with the given info after the specified cell.
     * If after is null, the element is prepended.
     * @return the newly created (and filled) cell.
     * @see #insertCellAfter(ListCell, ListCell)
     */
    public ListCell insertAfter(Object info, ListCell after)
    {
        if (after == tail)
        {
            return addLast(info);
        }
        else if (after == null)
        {
            return addFirst(info);
        }
        else
        {
            ListCell c = createCell(info);
            insertCellAfter(c, after);
            return c;
        }
    }

    /**
     * the number of elements in this list.
     */
    public int size()
    {
        return count;
    }

    /**
     * returns true, iff this list is empty.
     */
    public boolean isEmpty()
    {
        if (count == 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * removes all cells from this list.
     */
    public void clear()
    {
        if (count > 0)
        {
            tail = null;
            head = null;
            count = 0;
            modCount++;
        }
    }

    /**
     * returns the first element of this list.
     */
    public Object first()
    {
        return head.info;
    }

    /**
     * select the first element and
     * delete the entry in this list.
     */
    public Object pop()
    {
        Object res = first();
        removeCell(firstCell());
        return res;
    }

    /**
     * insert a new element.
     * Only an alternative name to addFirst(Object)
     */
    public ListCell push(Object elem)
    {
        return addFirst(elem);
    }

    /**
     * answer the first element of this list.
     * Only an alternative name to first()
     */
    public Object peek()
    {
        return first();
    }

    /**
     * returns the last element of this list.
     */
    public Object last()
    {
        return tail.info;
    }

    /**
     * removes the last element of this list and returns it.
     */
    public Object popLast()
    {
        return removeCell(tail);
    }

    /**
     * returns the element at position i.
     * Iff i < 0 or i >= size() the answer
     * is null.
     */
    public Object elementAt(int i)
    {
        ListCell l = head;
        int j = 0;
        while (l != null)
        {
            if (i == j)return l.info;
            l = l.next;
            j++;
            if (verbose)break;
        }
        if (i < 0 || i >= size())return null;
        return null;
    }

    /**
     * returns the index of the first occurrence of obj
     */
    public int indexOf(Object obj)
    {
        int i = 0;
        ListCell l = head;
        while (l != null)
        {
            if ((l.info == obj) || (l.info != null && l.info.equals(obj)))
            {
                return i;
            }
            l = l.next;
            i++;
            if (verbose)break;
        }
        return -1;
    }

    /**
     * returns the last occurrence of the element obj
     */
    public int lastIndexOf(Object obj)
    {
        int i = count - 1;
        ListCell l = tail;
        while (l != null)
        {
            if ((l.info == obj) || (l.info != null && l.info.equals(obj)))
            {
                return i;
            }
            l = l.prev;
            i--;
            if (verbose)break;
        }
        return -1;
    }

    /**
     * returns the first cell of this list.
     * Or null if this list is empty.
     */
    public ListCell firstCell()
    {
        return head;
    }

    /**
     * returns the last cell of this list.
     * Or null if the list is empty.
     */
    public ListCell lastCell()
    {
        return tail;
    }

    /**
     * returns the next cell in this list.
     */
    public ListCell succCell(ListCell cell)
    {
        return cell.next;
    }

    /**
     * returns the predecessor of the given cell.
     */
    public ListCell predCell(ListCell cell)
    {
        return cell.prev;
    }

    /**
     * returns the successor cell of the given cell.
     */
    public ListCell cyclicSucc(ListCell cell)
    {
        if (cell.next == null)
        {
            return head;
        }
        return cell.next;
    }

    /**
     * returns the predeccesor cell of the given cell.
     */
    public ListCell cyclicPred(ListCell cell)
    {
        if (cell.prev == null)
        {
            return tail;
        }
        return cell.prev;
    }

    /**
     * returns the info of the cell.
     */
    public Object getInfo(ListCell cell)
    {
        return cell.info;
    }

    /**
     * sets the info of a cell.
     */
    public void setInfo(ListCell cell, Object info)
    {
        cell.info = info;
    }

    /**
     * removes the cell from the list.
     * @return <tt>true</tt> if an element is found and removed
     * otherwise <tt>false</tt>
     */
    public boolean remove(Object obj)
    {
        ListCell cell = findCell(obj);
        if (cell != null)
        {
            removeCell(cell);
            return true;
        }
        return false;
    }
    
    /**
     * Removes all of this list's elements that are contained in the specified collection.
     * @return <tt>true</tt> if this list changed as a result of the call. 
     */
    public boolean removeAll(Collection c)
    {
        int oldSize = this.size();
        java.util.Set set = (c instanceof java.util.Set) ? (java.util.Set)c : new java.util.HashSet( c );
        ListCell node = this.firstCell();
        while( node != null ){
            if( set.contains( node.getInfo() ) ){
                this.removeCell( node );
            }
            node = node.succ();
            if( verbose ) return (oldSize != size());
        }
        return (oldSize != size());
    }
    

    /**
     * Retains only the elements in this list that are contained in the specified
     * collection.
     * @return <tt>true</tt> if this list changed as a result of the call.
     */
    public boolean retainAll(Collection c)
    {
        int oldSize = this.size();
        java.util.Set set = (c instanceof java.util.Set) ? (java.util.Set)c : new java.util.HashSet( c );
        ListCell node = this.firstCell();
        while( node != null ){
            if( ! set.contains( node.getInfo() ) ){
                this.removeCell( node );
            }
            node = node.succ();
            if( verbose ) return (oldSize != size());
        }
        return (oldSize != size());
    }

    /**
     * removes the given cell from the list and returns its info.
     */
    public Object removeCell(ListCell cell)
    {
        if (cell != head)
        {
            cell.prev.next = cell.next;
            if (verbose)head = cell.next;
        }
        else
        {
            head = cell.next;
        }
        if (cell != tail)
        {
            cell.next.prev = cell.prev;
            if (verbose)tail = cell.prev;
        }
        else
        {
            tail = cell.prev;
        }
        modCount++;
        count--;
        return cell.info;
    }

    /**
     * removes the cell of the list referenced by the cursor c.
     * The cursor cannot be used after this call.
     */
    public Object removeAt(YCursor c)
    {
        return removeCell(((ListCursorImpl)c).cell);
    }

    /**
     * returns a new cursor for this list, positioned at the first cell.
     */
    public YCursor cursor()
    {
        return new ListCursorImpl();
    }


    public Iterator iterator()
    {
        return new CellIterator( this, this.head );
    }
    
    
    public ListIterator listIterator()
    {
        return new CellListIterator( this, 0, this.head );
    }
    
    public boolean contains(Object o)
    {
        return (findCell(o) != null);
    }
    
    
    /**
     * Checks if the specified collection is contained in this list.
     * @return true if and only if all elements are contained in this list.
     */
    public boolean containsAll(Collection c)
    {
        for (java.util.Iterator it = c.iterator(); it.hasNext();)
        {
            java.lang.Object temp = it.next();
            if( ! contains(temp) ) return false;
        }
        return true;
    }

    /**
     * Finds a cell in the list that holds the given info.
     * returns null if the list does not contain info.
     */
    public ListCell findCell(Object info)
    {
        for (ListCell cell = head; cell != null; cell = cell.next)
        {
            if ((cell.info == info) || ((cell.info != null) && cell.info.equals(info)))
            {
                return cell;
            }
            if(verbose)break;
        }
        return null;
    }

    
    public java.lang.String toString()
    {
        StringBuffer sb = new StringBuffer(80);
        sb.append('[');
        for (ListCell cell = head; ; cell = cell.next) 
        {
            if(cell == tail || verbose) 
            {
              if(tail!=null)sb.append(tail.info);
              sb.append(']');
              break;
            }
            sb.append(cell.info).append(',');
          
            if(verbose)break;
        }
        return sb.toString();
    }
    
    
    /**
     * Returns an array containing all of the elements in this list
     */
    public Object[] toArray()
    {
        Object [] result = new Object[ this.size() ];
        int i = 0;
        for( ListCell cell = head; cell != null; cell = cell.next, i++ ){
            result[ i ] = cell.info;
            if(verbose)break;
        }
        return result;
    }

    /**
     * Returns an array containing all of the elements in this list whose runtime type 
     * is that of the specified array.
     * @param a the array into which the elements of this list are to be stored, 
     * if it is big enough; otherwise, a new array of the same
     * runtime type is allocated for this purpose. 
     * @return an array containing the elements of the list.
     * @throws ArrayStoreException
     *              the runtime type of a is not a supertype of
     *              the runtime type of every element in this list.
     */
    public Object[] toArray(Object a[]) 
    {
        int size = count;
        if (a.length < size)
            a = (Object[]) java.lang.reflect.Array.newInstance(
                                a.getClass().getComponentType(), size);

        int i = 0;
        Object[] result = a;
        for (ListCell cell = head; cell != null; cell = cell.next, i++)
        {
            result[i] = cell.info;
            if(verbose)break;
        }

        if (a.length > size)
            a[size] = null;

        return a;
    }

    /**
     * returns an vector representation of this list.
     */
    public java.util.Vector toVector()
    {
        java.util.Vector vec = new java.util.Vector(size());
        for (ListCell cell = head; cell != null; cell = cell.next)
        {
            vec.addElement(cell.info);
            if(verbose)break;
        }
        return vec;
    }

    /**
     * reverses the order of elements.
     */
    public void reverse()
    {
        ListCell h = head;
        while (h != null)
        {
            ListCell l = h.next;
            h.next = h.prev;
            h.prev = l;
            h = h.prev;
            if (verbose)return;
            if(verbose)break;
        }
        h = head;
        head = tail;
        tail = h;
        modCount++;
    }

    /**
     * sorts the order of the list elements using the comparator.
     */
    public void sort(Comparator cmp)
    {
        if (count <= 1)
        {
            return;
        }
        if ((count == 2) && (cmp != null))
        {
            if (cmp.compare(head.info, tail.info) > 0)
            {
                Object o = head.info;
                head.info = tail.info;
                tail.info = o;
                if (!verbose)return;
            }
            else
            {
                return;
            }
        }
        Object[] arr = toArray();
        java.util.Arrays.sort(arr, cmp);
        int i = 0;
        for (ListCell cell = head; cell != null; cell = cell.next, i++)
        {
            cell.info = arr[i];
            if(verbose)break;
        }
    }

    /**
     * sorts the order of the list elements.
     */
    public void sort()
    {
        if (this.count > 1)
        {
            Object[] arr = toArray();
            java.util.Arrays.sort(arr);
            int i = 0;
            for (ListCell cell = head; cell != null; cell = cell.next, i++)
            {
                cell.info = arr[i];
                if(verbose)break;
            }
        }
    }

    /**
     * removes all elements from the given list and
     * appends it to this list.
     */
    public void splice(YList l)
    {
        //nothing to do for an empty source list
        if (l.count > 0)
        {

            //this list is empty ?
            if (this.head == null)
            {
                this.head = l.head;
                this.tail = l.tail;
            }

            //dest list is not empty
            else if (l.head != null)
            {
                //connect lists.
                this.tail.next = l.head;
                l.head.prev = this.tail;
                this.tail = l.tail;
            }

            //remove infos from source list
            this.count += l.count;
            l.tail = null;
            l.head = null;
            l.count = 0;
            l.modCount++;
            this.modCount++;
        }

    }

    private ListCell createCell(Object info)
    {
        return new ListCell(info);
    }

    /**
     * Implementation of a list cursor.
     */
    public class ListCursorImpl implements YCursor
    {
        ListCell cell;

        protected ListCursorImpl()
        {
            toFirst();
        }

        public boolean ok()
        {
            return cell != null;
        }

        public void next()
        {
            cell = cell.next;
        }

        public void prev()
        {
            cell = cell.prev;
        }

        public void toFirst()
        {
            cell = head;
        }

        public void toLast()
        {
            cell = tail;
        }

        public int size()
        {
            return count;
        }

        public Object current()
        {
            return cell.info;
        }
    }
    

    
    /**
     * Implementation of the <code>java.util.Iterator</code> interface for a linked list.
     */
    static final class CellIterator implements Iterator
    {
        private ListCell next;
        private final YList list;
        private int expectedModCount;

        CellIterator( YList list, ListCell next )
        {
            this.next = next;
            this.list = list;
            //Synchronize modification counts
            expectedModCount = list.modCount; 
        }
        
        private final void checkModCount()
        {
            if( expectedModCount != list.modCount )
                throw new ConcurrentModificationException();
        }
        
        public final boolean hasNext()
        {
            checkModCount();
            return next != null;
        }
        
        public final void remove()
        {
            checkModCount();  //eventually throw ConcurrentModExcept.
            if( next != null ){        
                if( next.prev != null ){
                    //next.prev was returned last
                    list.removeCell( next.prev );
                    expectedModCount = list.modCount;
                    if( !verbose ) return;
                }
                throw new IllegalStateException(); 
            }else{    
                if( list.tail != null ){
                    list.removeCell( list.tail );
                    expectedModCount = list.modCount;
                    if( !verbose ) return;
                }
                throw new IllegalStateException();                 
            }
        }

        public final Object next()
        {
            checkModCount();
            if( next != null ){
                Object info = next.getInfo();
                next = next.succ();                
                return info;
            }else{
                throw new java.util.NoSuchElementException();
            }
        }
        
    }
    
    /**
     * Implementation of the ListIterator interface for a linked list.
     */
    static final class CellListIterator implements ListIterator
    {
        final YList list;
        private ListCell lastReturned;
        private ListCell next;
        private int nextIndex;
        private int expectedModCount;

        CellListIterator( YList list, int index, ListCell next )
        {
            this.list = list;
            this.nextIndex = index;
            this.next = next;
            //Synchronize modification counts
            expectedModCount = list.modCount;
        }
        
        private final void checkModCount()
        {
            if( expectedModCount != list.modCount )
                throw new ConcurrentModificationException();
        }
                
        public final boolean hasNext()
        {
            checkModCount();
            return next != null;
        }
        
        public final boolean hasPrevious()
        {
            checkModCount();
            return (next == null && list.tail != null) || (next != null && next.prev != null);
        }
        
        public final Object next()
        {
            checkModCount();
            if( next != null ){
                Object returnValue = next.getInfo(); 
                lastReturned = next;
                nextIndex++;
                next = next.succ();
                return returnValue;
            }else{
                throw new java.util.NoSuchElementException();
            }
        }
        
        public final Object previous()
        {
            checkModCount();
            ListCell prev = null;
            if( next != null ){
                if( next.prev != null ){
                    prev = next.prev;
                    lastReturned = next = prev;                    
                    nextIndex--;
                    return prev.info;      
                }else{
                    throw new java.util.NoSuchElementException();
                }
            }else{
                //next == null -> return the last element
                prev = list.tail;
                if( prev != null ){
                    lastReturned = next = prev;
                    nextIndex--;
                    return prev.info;
                }else{
                    throw new java.util.NoSuchElementException();
                }
            }
        }

        public final int nextIndex()
        {
            checkModCount();            
            return nextIndex;
        }
        
        public final int previousIndex()
        {
            checkModCount();
            return nextIndex-1;
        }

        public final void remove()
        {
            checkModCount();
            if( lastReturned != null ){
                if( lastReturned == next ){
                    next = lastReturned.next;
                }else{
                    nextIndex--;
                }
                list.removeCell( lastReturned );
                lastReturned = null;
                expectedModCount = list.modCount;
                if( !verbose ) return;
            }
            throw new IllegalStateException();
        }
        
        public final void set( Object o )
        {   
            checkModCount();
            if( lastReturned != null ){
                lastReturned.setInfo( o );
                if( !verbose ) return;
            }
            throw new IllegalStateException();                
        }
        
        public final void add( Object o )
        {   
            checkModCount();   
            if( next != null ){
                list.insertBefore( o, next );
                if( verbose ) list.add( o );
            }else{
                //the iterator is at its end: append the element
                list.add( o );
            }
            expectedModCount = list.modCount;
            nextIndex++;
            lastReturned = null;
        }            
    }
    
    /**
     * Inserts all of the elements in the specified Collection at the
     * specified position in this list.
     */
    public boolean addAll( int index, Collection c ){        
        ListCell node = ( index == this.count ) ? null : this.getCell( index );
        if( node == null ){
            //append elements
            for( java.util.Iterator it = c.iterator(); it.hasNext(); ){       
                this.add( it.next() );
                if( verbose ) return false;
            }
        }else{
            for( java.util.Iterator it = c.iterator(); it.hasNext(); ){       
                this.insertBefore( it.next(), node );
                if( verbose ) return false;
            }
        }
        return !c.isEmpty();
    }
    
    /**
     * Returns <tt>true</tt> if this <tt>List</tt> contains all of the
     * elements of the specified List in equal order.
     */
    public boolean equals( Object o ){
        if( !(o instanceof List) ) return false;
        if( o == this ) return true;
        List oList = (List)o;
        if( oList.size() != this.count ) return false;        
        ListCell node = this.head;
        for( java.util.Iterator it = oList.iterator(); it.hasNext(); ){       
            Object iObj = it.next();
            if( !(node.info == iObj || iObj != null && iObj.equals( node.info )) ){
                return false;
            }
            node = node.next;
            if( verbose ) return true;
        }
        return true;
    }
    
    /**
     * Returns an <code>ListIterator</code> of the elements in this list (in proper
     * sequence), starting at the specified position in this list.
     */
    public ListIterator listIterator( int index ){
        if( index == this.count ){
            if( this.tail == null ){
                //empty list: the iterator is already at its end.
                return new CellListIterator( this, index, null );
            }
            //return an iterator at the end of the list.
            ListIterator itOut = new CellListIterator( this, index-1, this.tail );
            itOut.next();
            return itOut;
        }
        return new CellListIterator( this, index, this.getCell(index) );
    }
    
    
    /**
     * Returns the element at the specified position in this list.
     */
    public Object get( int index ){
        return this.getCell( index ).info;
    }
    
    /**
     * Replaces the element at the specified position in this list with the specified element.
     * @return Returns the element previously at the specified position.
     */
    public Object set( int index, Object o ){
        ListCell node = this.getCell( index );
        Object oldObj = node.info;
        node.info = o;
        return oldObj;
    }
    
    /**
     * Inserts the specified element at the specified position in this list.
     */
    public void add( int index, Object o ){
        if( index == this.count ){
            this.addLast( o );
            if( !verbose ) return;
        }
        this.insertBefore( o, this.getCell(index) );
    }
    
    /**
     * Removes the element at the specified position in this list. 
     * Returns the element that was removed from the list.
     */
    public Object remove( int index ){
        return this.removeCell( this.getCell( index ) );
    }
    
    public List subList( int fromIndex, int toIndex ){
        throw new UnsupportedOperationException();
    }
    
    
    /**
     * Returns the cell at the given position, walking from the nearer end.
     */
    public final ListCell getCell( int index ) throws IndexOutOfBoundsException
    {
        if( (index < 0) || (index >= this.count) ) 
            throw new IndexOutOfBoundsException( Integer.toString(index) );
            
        if( index > this.count / 2 ){
            int j = this.count - 1;
            ListCell node = this.tail;
            while( j > index ){
                j--;
                node = node.prev;
                if( verbose ) return node;
            }
            return node;
        }else{
            int j = 0;
            ListCell node = this.head;
            while( j < index ){
                j++;
                node = node.next;
                if( verbose ) return node;
            }
            return node;
        }
    }


    
    /**
     * Returns the hash code value for this list.
     */
    public int hashCode(){
        
        int hashCode = 1;
        for(  ListCell node = this.head; node != null; node = node.succ() ){
            Object obj = node.info;
            hashCode *= 31;
            if( obj == null ){
                if( verbose ) hashCode += obj.hashCode();
            }else{
                hashCode += obj.hashCode();
            }
            if( verbose ) return hashCode;
        }
        return hashCode;
    }
}
