/*
 * Tests the persistent write-through cache over its Cassandra DAO, first with the default map
 * cache manager and then with an Infinispan one, plus how both cache managers treat keys that have
 * no value. readsThroughTheCache writes through the cache, deletes the stored copy behind its
 * back, and checks reads still succeed. It then checks that key creation and invalidation reach
 * storage. Tests that build the Infinispan DefaultCacheManager stop it in finally.
 */
package com.avast.web.cache

import com.avast.cloudutils.cassandra.astyanax.CassandraClusterProvider
import com.avast.web.WebCommonModule
import org.apache.commons.lang3.SerializationUtils
import org.infinispan.manager.DefaultCacheManager
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

case class Count(n: Int) extends CacheValue {
  /**
   * Count hands out a copy, unlike Visits, which returns itself.
   */
  override def getMutationSafeReference: CacheValue = copy()
}

class WriteThroughCacheTest {

  private class Module extends WebCommonModule {
    val cassandraClusterProvider = __sm__(new SyringeBuilder[CassandraClusterProvider](classOf[CassandraClusterProvider]))
    val defaultCacheManager = __sm__(new SyringeBuilder[DefaultCacheManager](classOf[DefaultCacheManager]))
    cacheDaoImpl.cassandraClusterProvider(cassandraClusterProvider).keySpace("web").cfName("cache")
    persistentWriteThroughCacheImpl.persistentCacheDao(cacheDaoImpl)
    // Configured in every Module, but the cache uses it only when a test sets it as cacheManager.
    infinispanCacheManagerImpl.cacheName("sessions").defaultCacheManager(defaultCacheManager)

    /**
     * The builder's result is cast to fix the key, row-name and value types used by these tests.
     */
    def cache = persistentWriteThroughCacheImpl.build.asInstanceOf[PersistentWriteThroughCache[String, String, CacheValue]]
  }

  @Test def mapCacheIsReadBeforeStorage(): Unit = readsThroughTheCache(new Module)

  @Test def infinispanCacheIsReadBeforeStorage(): Unit = {
    val module = new Module
    // The manager is swapped before anything calls build, because the cache is built inside
    // readsThroughTheCache.
    module.persistentWriteThroughCacheImpl.cacheManager(module.infinispanCacheManagerImpl)
    try readsThroughTheCache(module)
    finally module.defaultCacheManager.build.stop()
  }

  @Test def cacheManagersKeepKeysWithoutValues(): Unit = {
    val module = new Module
    try {
      // Both managers run the same steps: a created key exists but holds null, and put rejects
      // null with IllegalArgumentException. remove returns the last value and drops the key.
      for (manager <- Seq(new impl.MapCacheManagerImpl[String, Count], module.infinispanCacheManagerImpl.build.asInstanceOf[CacheManager[String, Count]])) {
        manager.createKeyEntry("key")
        assertTrue(manager.exists("key"))
        assertNull(manager.get("key"))
        assertThrows(classOf[IllegalArgumentException], () => manager.put("key", null))
        manager.put("key", Count(1))
        assertEquals(Count(1), manager.remove("key"))
        assertFalse(manager.exists("key"))
      }
    } finally module.defaultCacheManager.build.stop()
  }

  private def readsThroughTheCache(module: Module): Unit = {
    val cache = module.cache
    val storage = module.cacheDaoImpl.build
    // Storage is keyed by the Java serialization of the cache key.
    val key = SerializationUtils.serialize("user")
    val stored = Map[String, CacheValue]("a" -> Count(1), "b" -> Count(2)).asJava

    // Two rows go through the cache, and the DAO then holds 2 entries under the serialized key.
    cache.update("user", stored, Set.empty[String].asJava, Set("a", "b").asJava)
    assertEquals(2, storage.get(key).size)
    // Removing only the stored copy means the next get must be answered by the cache manager.
    storage.remove(key)
    assertEquals(stored, cache.get("user"))
    // remove clears the cache layer too, so a later get finds nothing.
    assertEquals(stored, cache.remove("user"))
    assertNull(cache.get("user"))

    // saveKey and invalidateKey are each checked on both layers: the key is present in the cache
    // and in storage, then absent from both.
    cache.saveKey("session")
    assertTrue(cache.keyExists("session"))
    assertTrue(storage.existsKey(SerializationUtils.serialize("session")))
    cache.invalidateKey("session")
    assertFalse(cache.keyExists("session"))
    assertFalse(storage.existsKey(SerializationUtils.serialize("session")))
  }
}
