/*
 * Contract for storing one entity type: add, update, delete, find items by id or property, or list
 * them.
 */
package com.torvibex.orbitx.publisher.service;

public interface EntityManager<T> {
    String getEntityName();
    T add(T item) throws Exception;
    void update(T item) throws Exception;
    void delete(T item) throws Exception;
    T findById(Long id);
    T findByProperty(String propertyName, String propertyValue, boolean lookForCaseMatch);
    T[] listByIds(Long[] itemIds);
    T[] list();

}
