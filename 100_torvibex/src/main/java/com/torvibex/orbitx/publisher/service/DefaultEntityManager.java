/*
 * Keeps all entities of one type in memory as serialized DataKey trees, in a map ordered by
 * numeric id, and mirrors the whole map to disk through a DefaultEntityManagerStorage after each
 * change. A write serializes the item, checks the configured not-null and unique properties
 * against the other stored items, then stores the key and queues a full snapshot. A read turns
 * stored keys back into objects. The map is the lock for every read and write. load must run
 * before lookups see stored data, and subclasses decide through checkLoadedKey whether loaded data
 * needs rewriting.
 */
package com.torvibex.orbitx.publisher.service;

import com.torvibex.tool.Strings;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public abstract class DefaultEntityManager<T> implements EntityManager<T> {
    /**
     * Ordered by id, so lastEntry yields the highest id for numbering new items and list returns
     * items in ascending id order; every method also synchronizes on this map.
     */
    private TreeMap<Long, DataKey> itemsById;
    private String storagePath;
    private Class<T> entityClass;
    /**
     * Property names that checkConstraints enforces; addUniqueProperty and addNotNullProperty skip
     * a name already present, so each name is checked once.
     */
    private ArrayList<String> uniqueProperties;
    private ArrayList<String> notNullProperties;
    private String entityName;
    private DefaultEntityManagerStorage storage;

    public DefaultEntityManager(String entityName, Class<T> entityClass, String storagePath) {
        this.entityName = entityName;
        this.entityClass = entityClass;
        this.storagePath = storagePath;
        this.itemsById = new TreeMap<Long, DataKey>();
        this.uniqueProperties = new ArrayList<String>();
        this.notNullProperties = new ArrayList<String>();
        // The storage starts its worker thread here. It writes a queued snapshot only after that
        // snapshot has been pending more than 1000 ms without being replaced, so a burst of
        // changes ends in one file write.
        this.storage = new DefaultEntityManagerStorage(storagePath, 1000);
    }

    @Override
    public String getEntityName() {
        return entityName;
    }

    public void addUniqueProperty(String propertyName) {
        if (uniqueProperties.indexOf(propertyName) == -1) {
            uniqueProperties.add(propertyName);
        }
    }

    public void addNotNullProperty(String propertyName) {
        if (notNullProperties.indexOf(propertyName) == -1) {
            notNullProperties.add(propertyName);
        }
    }

    @Override
    public T findById(Long id) {
        DataKey itemDataKey;
        synchronized (itemsById) {
            // A null id makes TreeMap.get throw NullPointerException, so callers must pass a
            // non-null id; an unknown id returns null.
            if ((itemDataKey = itemsById.get(id)) == null) {
                return null;
            }
        }

        return ModelUtil.deserializeModel(entityClass, itemDataKey);
    }

    @Override
    public T add(T item) throws Exception {
        // The consistency hook runs before serialization, so an exception from it stops the add
        // before the map is touched.
        checkItemConsistency(item);

        DataKey itemDataKey = ModelUtil.serializeModel(entityClass, item);

        synchronized (itemsById) {
            // The next id is the highest stored id plus one, or 1 for an empty map: with ids {3,
            // 7} the new item gets 8. Freed ids below the maximum are not reused, but deleting the
            // top item lets its id return: after deleting 7 from {3, 7}, the next adds get 4, 5, 6
            // and then 7.
            Long newId = (itemsById.size() == 0 ? 0L : itemsById.lastEntry().getKey()) + 1;

            // The serialized id is always overwritten with the generated one, so any id set on the
            // incoming item is ignored.
            if (!itemDataKey.hasChild("id")) {
                itemDataKey.addChild(new DataKey("id", "" + newId));
            } else {
                itemDataKey.getChild("id").setValue("" + newId);
            }

            // Constraints run after the id is set, so the uniqueness check can exclude this item
            // by id, and before put, so a failing item never enters the map.
            checkConstraints(itemDataKey);

            itemsById.put(newId, itemDataKey);

            // Persisting inside the lock queues a snapshot that already contains the new item; the
            // returned object is built from the stored key and carries the assigned id.
            persistAll();
        }

        return ModelUtil.deserializeModel(entityClass, itemDataKey);
    }

    @Override
    public void update(T item) throws Exception {
        checkItemConsistency(item);

        DataKey itemDataKey = ModelUtil.serializeModel(entityClass, item);

        synchronized (itemsById) {
            String idValue;
            // The id comes from the serialized item. A missing id, or one not in the map, throws,
            // so update never creates items; Long.valueOf throws NumberFormatException for a
            // non-numeric id.
            if ((idValue = itemDataKey.getChildValue("id", null)) == null) {
                throw new Exception("Update failed: Cannot update an item without an id property.");
            }
            Long id = Long.valueOf(idValue);

            if (!itemsById.containsKey(id)) {
                throw new Exception("Update failed: An item with this id does not exist.");
            }
            checkConstraints(itemDataKey);

            // The stored key is replaced wholesale by the new serialization, so properties missing
            // from it are gone afterward.
            itemsById.put(id, itemDataKey);
            persistAll();
        }
    }

    @Override
    public void delete(T item) throws Exception {
        // Only the id of the passed item is used; its other properties need not match the stored
        // ones, and no consistency or constraint check runs.
        DataKey itemDataKey = ModelUtil.serializeModel(entityClass, item);
        synchronized (itemsById) {
            String idValue;
            if ((idValue = itemDataKey.getChildValue("id", null)) == null) {
                throw new Exception("Delete failed: Item to delete does not have an id property.");
            }
            Long id = Long.valueOf(idValue);

            DataKey existingDataKey;
            if ((existingDataKey = itemsById.get(id)) == null) {
                throw new Exception("Delete failed: An item with this id does not exist.");
            }

            itemsById.remove(id);
            persistAll();
        }
    }

    /**
     * Every not-null property is checked before any unique one, so a missing value fails first. A
     * unique property with no value is skipped, so several items may leave it empty. A present
     * value that equals the value on any other stored item throws.
     */
    private void checkConstraints(DataKey item) throws Exception {
        for (String propertyName : notNullProperties) {
            String value;
            if ((value = item.getChildValue(propertyName, null)) == null) {
                throw new Exception("Not-null check failed: Property '" + propertyName + "' most be not-null.");
            }
        }

        for (String propertyName : uniqueProperties) {
            String value;
            if ((value = item.getChildValue(propertyName, null)) != null) {
                DataKey match;
                if ((match = findDataKeyByProperty(propertyName, value, new String[] { item.getChildValue("id", null) } )) != null) {
                    // A match was found
                    if (!Strings.equals(match.getChildValue("id", null), item.getChildValue("id", null))) {
                        throw new Exception("Uniqueness check failed: Another item with this " + propertyName + " value '" + value + "' already exists.");
                    }
                }
            }
        }
    }

    /**
     * Empty hook called at the start of add and update; a subclass in this package can override it
     * and throw to reject an item before it is serialized.
     */
    void checkItemConsistency(T item) throws Exception {

    }

    /**
     * Returns the first stored key, in ascending id order, whose property equals propertyValue. It
     * skips keys whose id string appears in ignoreIds and keys that lack the property; a null
     * propertyValue never matches.
     */
    public DataKey findDataKeyByProperty(String propertyName, String propertyValue, String[] ignoreIds) {
        synchronized (itemsById) {
            for (DataKey itemDataKey : itemsById.values()) {
                if (Strings.listContains(ignoreIds, itemDataKey.getChildValue("id", ""))) {
                    continue;
                }

                String dataKeyPropertyValue;
                if ((dataKeyPropertyValue = itemDataKey.getChildValue(propertyName, null)) == null) {
                    continue;
                }

                if (propertyValue == null || !Strings.equals(dataKeyPropertyValue, propertyValue)) {
                    continue;
                }

                return itemDataKey;
            }
        }
        return null;
    }

    @Override
    public T findByProperty(String propertyName, String propertyValue, boolean lookForCaseMatch) {
        synchronized (itemsById) {
            for (DataKey itemDataKey : itemsById.values()) {
                boolean caseMatch = lookForCaseMatch && Strings.equals(itemDataKey.getChildValue(propertyName, null), propertyValue);
                boolean ignoreCaseMatch = !lookForCaseMatch && Strings.equalsIgnoreCase(itemDataKey.getChildValue(propertyName, null), propertyValue);
                if (!caseMatch && !ignoreCaseMatch) {
                    continue;
                }

                return ModelUtil.deserializeModel(entityClass, itemDataKey);
            }
        }
        return null;
    }

    @Override
    public T[] listByIds(Long[] itemIds) {
        T[] result;
        synchronized (itemsById) {
            List<DataKey> itemDataKeys = new ArrayList<DataKey>();
            for (Long id : itemIds) {
                DataKey itemDataKey;
                if ((itemDataKey = itemsById.get(id)) == null) {
                    continue;
                }

                itemDataKeys.add(itemDataKey);
            }
            result = ModelUtil.deserializeModels(entityClass, itemDataKeys.toArray(new DataKey[0]));
        }
        return result;
    }

    @Override
    public T[] list() {

        T[] result;
        synchronized (itemsById) {
            result = ModelUtil.deserializeModels(entityClass, itemsById.values().toArray(new DataKey[0]));
        }
        return result;
    }

    /**
     * Called by load for each key read from storage; returning true makes load queue a full
     * snapshot once all keys are in the map.
     */
    abstract boolean checkLoadedKey(DataKey key) throws Exception;

    public void load() throws Exception {
        itemsById.clear();

        DataKey[] root = storage.load();

        synchronized (itemsById) {
            boolean requiresPersist = false;
            // Storage returns null when no file exists, which leaves the map empty.
            if (root != null) {
                for (DataKey entityDataKey : root) {
                    // The call comes before the ||, so every key is passed to checkLoadedKey even
                    // after an earlier one returned true.
                    requiresPersist = checkLoadedKey(entityDataKey) || requiresPersist;

                    String idValue;
                    if ((idValue = entityDataKey.getChildValue("id", null)) == null) {
                        entityDataKey.print();
                        // A key without an id prints itself and aborts the load; keys already put
                        // stay in the map.
                        throw new Exception("Load failed: Found an item without an id property.");
                    }
                    Long id = Long.valueOf(idValue);

                    itemsById.put(id, entityDataKey);
                }
            }

            if (requiresPersist) {
                persistAll();
            }
        }

        Message.print("EntityManager", "Loaded " + itemsById.size() + " " + entityName + " entities.");
    }

    private void persistAll() throws Exception {
        // Every save hands over the complete collection wrapped in one List root key, replacing
        // any snapshot still pending in storage, so only the newest state reaches disk.
        DataKey rootDataKey = new DataKey("List", "");
        rootDataKey.addChildren(itemsById.values().toArray(new DataKey[0]));

        storage.save(new DataKey[] { rootDataKey });
    }

    /**
     * Queues a snapshot of the current collection under the map lock, as add, update and delete
     * do.
     */
    public void save(DataKey additionalKey) throws Exception {
        synchronized (itemsById) {
            persistAll();
        }
    }

}
