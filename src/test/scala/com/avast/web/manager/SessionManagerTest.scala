/*
 * Drives the session manager built from ExampleModule's configuration. A change becomes visible to
 * getSession after updateSession. A removal is tracked as a removed row, not an updated one. An
 * invalidated or expired session is refused with SessionExpiredException. The second test
 * overrides the duration before build, so the built manager sees the changed value.
 */
package com.avast.web.manager

import com.avast.web.example.{ExampleModule, Visits}
import com.avast.web.exception.SessionExpiredException
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

class SessionManagerTest {

  @Test def sessionsKeepTheirChangesUntilInvalidated(): Unit = {
    val manager = new ExampleModule().sessionManagerImpl.build
    val created = manager.createSession()
    created.put("visits", Visits(3))
    // Without this updateSession the put is not stored for the getSession below to read.
    manager.updateSession(created)

    val loaded = manager.getSession(created.getSessionId)
    assertEquals(Visits(3), loaded.get("visits", classOf[Visits]))
    loaded.remove("visits", classOf[Visits])
    // The removal is listed under removed rows and leaves updated rows empty.
    assertEquals(Set("visits"), loaded.getRemovedRows.asScala)
    assertTrue(loaded.getUpdatedRows.isEmpty)
    manager.updateSession(loaded)
    assertNull(manager.getSession(created.getSessionId).get("visits", classOf[Visits]))

    // Invalidating the object makes its own reads throw; manager.invalidateSession then drops the
    // stored session.
    loaded.invalidateSession()
    assertThrows(classOf[RuntimeException], () => loaded.get("visits", classOf[Visits]))
    manager.invalidateSession(loaded)
    assertThrows(classOf[SessionExpiredException], () => manager.getSession(created.getSessionId))
  }

  @Test def anExpiredSessionIsNotHandedOut(): Unit = {
    val module = new ExampleModule()
    // -1000 ms means a session expires one second before it is created, so even an immediate
    // lookup sees it expired.
    module.sessionManagerImpl.sessionDurationInMillis(-1000)
    val manager = module.sessionManagerImpl.build
    val session = manager.createSession()
    manager.updateSession(session)
    assertThrows(classOf[SessionExpiredException], () => manager.getSession(session.getSessionId))
  }
}
