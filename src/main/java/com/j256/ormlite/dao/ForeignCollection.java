package com.j256.ormlite.dao;

import java.sql.SQLException;
import java.util.Collection;

/**
 * A collection of foreign items, which is used to represent the foreign object associated with this (local) object.
 * 
 * @param <T> The generic class that we are collecting.
 */
public interface ForeignCollection<T> extends Collection<T>, CloseableIterable<T> {

	/**
	 * Same as {@link #iterator()} except it throws {@link SQLException}s instead.
	 * 
	 * @return An iterator for the collection which must be closed using {@link CloseableIterator#close()} when done.
	 */
	public CloseableIterator<T> iteratorThrow() throws SQLException;
	
	/**
	 * Return a wrapper that manages its own iterator that can be used to iterate over the list of items.
	 * 
	 * @return A wrapper around this foreign collection allowing for cleaner closing.
	 */
	public CloseableWrappedIterable<T> getWrappedIterable();
	
	/**
	 * Close the last opened iterator.
	 * 
	 * @throws SQLException
	 *             If there was a problem closing the iterator.
	 */
	public void closeLastIterator() throws SQLException;

	/**
	 * Return true if this foreign collection is eager.
	 */
	public boolean isEager();
	
	/**
	 * Update the element passed in and return the number of row(s) updated in the database.
	 */
	public int update(T element) throws SQLException;

	/**
	 * Update all of the items in the foreign collection.
	 * 
	 * @return The number of rows updated in the database
	 */
	public int updateAll() throws SQLException;

	/**
	 * Refresh the element passed in and return the number of row(s) refreshed.
	 */
	public int refresh(T element) throws SQLException;

	/**
	 * Refresh all of the items in the foreign collection.
	 */
	public int refreshAll() throws SQLException;

	/**
	 * Refresh the collection itself.
	 */
	public int refreshCollection() throws SQLException;
	
	/**
	 * Add an element to the collection.
	 */
	public boolean add(T item);
}
