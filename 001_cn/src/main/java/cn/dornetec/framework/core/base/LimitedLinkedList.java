/*
 * A bounded FIFO buffer: add appends at the tail and trims from the head while holding the
 * object's lock, so after each add the list holds at most maxSize items. getCopyList gives a
 * snapshot taken under the same lock.
 */
package cn.dornetec.framework.core.base;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 限定长度的链表(线程安全): 加入的项超过maxSize时移除最早加入的项
 */
public class LimitedLinkedList {

	private final int maxSize;
	private final LinkedList<Object> list = new LinkedList<Object>();

	public LimitedLinkedList(int maxSize) {
		this.maxSize = maxSize;
	}

	public synchronized void add(Object item) {
		list.addLast(item);
		// With maxSize 3, adding a, b, c, d leaves b, c, d; with maxSize 0, each added item is
		// removed at once.
		while (list.size() > maxSize) {
			list.removeFirst();
		}
	}

	/** 链表本身,按加入的先后排列 */
	public List<Object> getList() {
		return list;
	}

	/** 链表当前内容的副本 */
	public synchronized List<Object> getCopyList() {
		return new ArrayList<Object>(list);
	}

	public synchronized int getSize() {
		return list.size();
	}
}
