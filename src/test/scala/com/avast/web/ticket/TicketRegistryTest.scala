/*
 * Tests the in-memory and Cassandra-backed ticket registries with TestTicket, which expires at a
 * fixed millisecond time and externalizes its three fields. Both registry subclasses return
 * tickets from setTicketExpirationPolicy unchanged, so expiry comes only from expiresAt. The
 * module wires the DAO and two registry builders. The memory registry's cleaner runs every second
 * so the test can watch a short-lived ticket disappear; the stored one's runs hourly.
 */
package com.avast.web.ticket

import java.io.{ObjectInput, ObjectOutput}

import com.avast.cloudutils.cassandra.astyanax.CassandraClusterProvider
import com.avast.web.WebCommonModule
import com.avast.web.exception.ExpiredTicketException
import com.avast.web.ticket.registry.{DefaultTicketRegistry, PersistentTicketRegistry, TicketRegistry}
import com.google.common.base.Optional
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

/**
 * The fields are vars so readExternal can refill an instance made by the no-argument constructor,
 * which Externalizable requires.
 */
class TestTicket(private var id: String, private var indexValue: String, private var expiresAt: Long) extends Ticket {
  def this() = this(null, null, 0L)

  override def getId: String = id
  override def getIndexValue: String = indexValue
  /**
   * A live ticket expires an hour after creation; one created with now minus an hour is already
   * expired.
   */
  override def isExpired: Boolean = System.currentTimeMillis > expiresAt
  override def updateState(): Unit = ()
  /**
   * writeUTF throws NullPointerException for null, so a ticket needs an id and an index value to
   * be written. The write order must match readExternal.
   */
  override def writeExternal(out: ObjectOutput): Unit = {
    out.writeUTF(id)
    out.writeUTF(indexValue)
    out.writeLong(expiresAt)
  }
  override def readExternal(in: ObjectInput): Unit = {
    id = in.readUTF()
    indexValue = in.readUTF()
    expiresAt = in.readLong()
  }
}

/**
 * A distinct subclass lets tests filter removals by class; it needs its own no-argument
 * constructor to be read back as OtherTicket.
 */
class OtherTicket(id: String, indexValue: String, expiresAt: Long) extends TestTicket(id, indexValue, expiresAt) {
  def this() = this(null, null, 0L)
}

class MemoryRegistry extends DefaultTicketRegistry {
  override protected def setTicketExpirationPolicy(ticket: Ticket): Ticket = ticket
}

class StoredRegistry extends PersistentTicketRegistry {
  override protected def setTicketExpirationPolicy(ticket: Ticket): Ticket = ticket
}

class TicketRegistryTest {
  /**
   * One hour in milliseconds, kept as a Long.
   */
  private val hour = 3600 * 1000L

  /**
   * Tickets default to index value user and expire an hour from now.
   */
  private def live(id: String, index: String = "user") = new TestTicket(id, index, System.currentTimeMillis + hour)

  private def ids(registry: TicketRegistry) = registry.getTickets.asScala.map(_.getId).toSet

  private val module = new WebCommonModule {
    val cassandraClusterProvider = __sm__(new SyringeBuilder[CassandraClusterProvider](classOf[CassandraClusterProvider]))
    persistentTicketRegistryDaoImpl.cassandraClusterProvider(cassandraClusterProvider).keySpace("web").column_family("tickets")
    // A one-second cleaner lets the polling loop below see an expired ticket removed within
    // seconds.
    val memory = new SyringeBuilder[MemoryRegistry](classOf[MemoryRegistry]).inject("cleanerTimerSeconds", 1)
    val stored = new SyringeBuilder[StoredRegistry](classOf[StoredRegistry])
      .inject("cleanerTimerSeconds", 3600).inject("ticketRegistryDao", persistentTicketRegistryDaoImpl)
  }

  @Test def inMemoryRegistry(): Unit = {
    val registry = module.memory.build
    registry.addTicket(live("a"))
    assertEquals("a", registry.getTicket("a", classOf[TestTicket]).getId)
    // An empty id is answered with null.
    assertNull(registry.getTicket("", classOf[TestTicket]))
    // Asking for the wrong ticket class throws ClassCastException rather than returning null.
    assertThrows(classOf[ClassCastException], () => registry.getTicket("a", classOf[OtherTicket]))

    registry.addTicket(new TestTicket("old", "user", System.currentTimeMillis - hour))
    // Reading an expired ticket throws, and afterwards only a remains.
    assertThrows(classOf[ExpiredTicketException], () => registry.getTicket("old"))
    assertEquals(Set("a"), ids(registry))

    registry.addTicket(new OtherTicket("b", "user", System.currentTimeMillis + hour))
    registry.addTicket(new OtherTicket("c", "user", System.currentTimeMillis + hour))
    // With index user, class OtherTicket and c excluded, only b is removed. a stays because its
    // class is TestTicket, and c is spared by the exclusion.
    registry.removeAllTicketsWithIndexValue("user", Optional.of(classOf[OtherTicket]), Optional.of("c"))
    assertEquals(Set("a", "c"), ids(registry))

    // This ticket expires after 300 ms. The loop polls every 50 ms for up to 5 seconds until the
    // cleaner removes it.
    registry.addTicket(new TestTicket("stale", "other", System.currentTimeMillis + 300))
    val deadline = System.currentTimeMillis + 5000
    while (ids(registry).contains("stale") && System.currentTimeMillis < deadline) Thread.sleep(50)
    assertEquals(Set("a", "c"), ids(registry))

    // With no class and no exclusion, every ticket with index value user goes, here a and c.
    registry.removeAllTicketsWithIndexValue("user", Optional.absent[Class[Ticket]](), Optional.absent[String]())
    assertEquals(Set(), ids(registry))
  }

  @Test def persistentRegistry(): Unit = {
    val registry = module.stored.build
    registry.addTicket(live("a"))
    registry.addTicket(new OtherTicket("b", "user", System.currentTimeMillis + hour))
    registry.addTicket(live("c", "other"))
    // The stored ticket comes back as an OtherTicket, so its class is kept through storage.
    assertEquals(classOf[OtherTicket], registry.getTicket("b").getClass)
    assertEquals(Set("a", "b", "c"), ids(registry))

    // Only b is both indexed user and an OtherTicket; c has index value other.
    registry.removeAllTicketsWithIndexValue("user", Optional.of(classOf[OtherTicket]), Optional.absent[String]())
    assertEquals(Set("a", "c"), ids(registry))
    assertTrue(registry.deleteTicket("c"))
    // A deleted id is answered with ExpiredTicketException by the persistent registry.
    assertThrows(classOf[ExpiredTicketException], () => registry.getTicket("c"))
    assertEquals(Set("a"), ids(registry))
  }
}
