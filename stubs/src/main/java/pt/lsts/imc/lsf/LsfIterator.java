// Stand-in for the IMC library's LSF iterator (pt.lsts.imc.lsf): walks a selection of a log's messages in time order.
package pt.lsts.imc.lsf;

import java.util.Iterator;
import java.util.List;

public class LsfIterator<T> implements Iterator<T>, Iterable<T> {

	private final Iterator<T> it;

	LsfIterator(List<T> messages) {
		it = messages.iterator();
	}

	@Override
	public boolean hasNext() {
		return it.hasNext();
	}

	@Override
	public T next() {
		return it.next();
	}

	@Override
	public Iterator<T> iterator() {
		return this;
	}
}
