/*
 * Holds the list of collections in one page that getCollections returns.
 */
package com.chat.uikit.user.collection;

import java.util.List;

public class CollectionResult {
    public List<CollectionEntity> result;
}
