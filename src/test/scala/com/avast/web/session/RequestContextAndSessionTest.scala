/*
 * Tests lazy application sessions and the request-context filter. LogSession logs every action its
 * resource is asked to do, and LostSession fails on rollback and dispose, so assertions can read
 * the order of steps and the behavior under failure. ContextFilterFactory stores each context it
 * creates in the request attributes, so ContextHandler can compare it with
 * RequestContext.current() inside the job. LogSessions offers a single LogSession whose latch
 * shows when the filter disposed it. The last test checks that flush releases a session whose
 * disposal throws.
 */
package com.avast.web.session

import java.nio.charset.StandardCharsets.UTF_8
import java.sql.Connection.{TRANSACTION_READ_COMMITTED, TRANSACTION_SERIALIZABLE}
import java.util.{EventObject, Locale}
import java.util.concurrent.{CountDownLatch, TimeUnit}

import com.avast.cloud._
import com.avast.web.core.{EventHandler, MyRequestContext, RequestContext}
import com.avast.web.filter.RequestContextFilterFactory
import com.avast.web.session.AbstractLazySession.TransactionContext.TransactionContextStatus
import com.avast.web.{RequestWrapper, TestHttp, WebCommonModule}
import org.jboss.netty.buffer.{ChannelBuffer, ChannelBuffers}
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._
import scala.collection.mutable.ListBuffer

/** A session over a log: what the resource is asked to do is written to it. */
class LogSession(log: ListBuffer[String]) extends AbstractLazySession[ListBuffer[String]](() => { log += "created"; log }) {
  /**
   * Counted down in dispose; the test waits on it up to 5 seconds because disposal need not finish
   * before the response arrives.
   */
  val disposed = new CountDownLatch(1)

  /**
   * The first call creates the resource, which logs created and then applies the transaction
   * context. Later calls reuse the same list.
   */
  def use(): ListBuffer[String] = getResource

  /**
   * The isolation level is logged after created and before any work, as
   * lazySessionRunsItsTransactions asserts.
   */
  override protected def applyTransactionContext(): Unit = getResourceInternal += s"isolation ${transactionContext.getIsolationLevel}"
  /**
   * Clearing the field is what makes getTransactionContext return null after a transaction is
   * disposed.
   */
  override def cleanTransactionContext(): Unit = transactionContext = null
  override def commit(): Unit = getResource += "commit"
  override def rollback(): Unit = getResource += "rollback"
  override def dispose(): Unit = {
    // The dispose event is fired before the latch is released.
    subscriber.invoke(new EventObject(this))
    disposed.countDown()
  }
}

/** A session whose connection is lost: rolling back and disposing fail. */
class LostSession extends LogSession(ListBuffer()) {
  override def rollback(): Unit = throw new IllegalStateException("connection lost")
  override def dispose(): Unit = throw new IllegalStateException("connection lost")
}

class LogSessions extends DefaultSessionContextHolder {
  /**
   * Kept in a field so the test can reach the session after build and await its latch.
   */
  val session = new LogSession(ListBuffer())
  override def getApplicationSessions: java.util.List[ApplicationSession] = List[ApplicationSession](session).asJava
}

class ContextFilterFactory extends RequestContextFilterFactory {
  override def createMyRequestContext(worker: RequestWorker, requestLocalProps: java.util.Map[String, AnyRef],
                                      attributes: java.util.Map[String, AnyRef]): MyRequestContext = {
    val context = new MyRequestContext {
      override def getLocale = Locale.US
      override def getSession = null
      override def getAttributes = attributes
      override def getHttpHeaders = RequestWrapper.extractHttpHeaders(attributes)
    }
    // ContextHandler reads this same key to compare identities.
    attributes.put("created context", context)
    context
  }
}

/** Answers whether its job ran in the request context the filter created, and binds the session. */
class ContextHandler extends RequestHandler[ChannelBuffer, ChannelBuffer] {
  /**
   * Filled by the builder's inject("sessions", ...).
   */
  var sessions: LogSessions = _

  override def handleRequest(requestContext: com.avast.cloud.RequestContext, request: ChannelBuffer) = new RequestJob[ChannelBuffer] {
    override def call(): ChannelBuffer = {
      // eq compares references, so this is true only when the context current in the job is the
      // very one the filter created.
      val same = RequestContext.current() eq requestContext.getAttributes.get("created context")
      // The reply is two words: whether the context matched, and whether a session was bound.
      ChannelBuffers.copiedBuffer(s"$same ${sessions.currentSession() ne null}", UTF_8)
    }
    override def isAsynchronous = false
    override def isOneWay = false
    override def getOrderKey = null
  }
}

class RequestContextAndSessionTest {

  @Test def filterSetsTheRequestContextAndDisposesTheSession(): Unit = {
    val module = new WebCommonModule {
      val sessions = __sm__(new SyringeBuilder[LogSessions](classOf[LogSessions]))
      val handler = __sm__(new SyringeBuilder[ContextHandler](classOf[ContextHandler]).inject("sessions", sessions))
      urlCacheMapping.pattern("/.*").handler(handler)
      localeUrlMappingTransportFactory.addToUrlMappings(urlCacheMapping)
      val filter = new SyringeBuilder[ContextFilterFactory](classOf[ContextFilterFactory])
        .inject("wrappedTransport", localeUrlMappingTransportFactory).inject("sessionContext", sessions)
    }
    val server = new HttpServer(0, module.filter.build.createTransport(new TransportContext))
    val port = server.start()
    try {
      assertEquals("true true", TestHttp.text(TestHttp.get(port, "/context")))
      // await returns false on timeout, which fails the assertion.
      assertTrue(module.sessions.build.session.disposed.await(5, TimeUnit.SECONDS))
    } finally server.stop()
  }

  @Test def lazySessionRunsItsTransactions(): Unit = {
    val log = ListBuffer[String]()
    val session = new LogSession(log)
    // Nothing is logged yet, because the resource is created only on first use.
    val flat = session.startTransaction(TRANSACTION_SERIALIZABLE)
    assertTrue(log.isEmpty)
    session.use() += "work"
    assertEquals(List("created", s"isolation $TRANSACTION_SERIALIZABLE", "work"), log.toList)

    // Rolling back the nested transaction only marks the outer one ROLLBACK_PENDING; nothing is
    // logged.
    val nested = session.startTransaction()
    nested.rollback()
    assertEquals(TransactionContextStatus.ROLLBACK_PENDING, session.getTransactionContext.getStatus)
    nested.dispose()
    flat.commit()
    assertEquals("commit", log.last)
    // Once committed, the outer transaction refuses a rollback.
    assertThrows(classOf[IllegalStateException], () => flat.rollback())
    flat.dispose()
    assertNull(session.getTransactionContext)

    val open = session.startTransaction()
    // The resource already exists, so the default READ_COMMITTED level is applied at once, unlike
    // the serializable start, which logged nothing until use.
    assertEquals(s"isolation $TRANSACTION_READ_COMMITTED", log.last)
    val disposed = ListBuffer[EventObject]()
    open.onDispose().add(new EventHandler[EventObject] { def handle(event: EventObject): Unit = disposed += event })
    // Disposing without a commit rolls back, fires the registered handler once and clears the
    // context.
    open.dispose()
    assertEquals("rollback", log.last)
    assertEquals(1, disposed.size)
    assertNull(session.getTransactionContext)

    val lost = new LostSession
    val failed = lost.startTransaction()
    // The rollback failure is rethrown from dispose, yet the context is still cleared.
    assertThrows(classOf[IllegalStateException], () => failed.dispose())
    assertNull(lost.getTransactionContext)
  }

  @Test def flushReleasesTheSessionEvenWhenItsDisposalFails(): Unit = {
    val holder = new DefaultSessionContextHolder {
      override def getApplicationSessions: java.util.List[ApplicationSession] = List[ApplicationSession](new LostSession).asJava
    }
    // currentSession yields a LostSession; flush rethrows its disposal failure but still releases
    // it, so the next call gives a different session.
    val first = holder.currentSession()
    assertThrows(classOf[IllegalStateException], () => holder.flush())
    assertNotSame(first, holder.currentSession())
  }
}
