/*
 * Before each test a fresh ExampleModule server starts on a free port, and it stops after the
 * test. Each filter is checked through real requests sent with the TestHttp helpers. Session tests
 * carry state by taking the sid value from Set-Cookie and sending it back in a Cookie header, so
 * each one starts without a session. The final test builds a second server from the exception
 * filter alone, around a transport that throws, to reach failure paths the example handler cannot
 * produce.
 */
package com.avast.web.example

import java.io.ByteArrayInputStream
import java.net.http.HttpResponse
import java.nio.file.{Files, Paths}
import java.util.zip.GZIPInputStream

import com.avast.cloud._
import com.avast.cloud.events.{CloudEvent, EventJob}
import com.avast.web.TestHttp
import com.avast.web.TestHttp.{get, send, text}
import org.apache.commons.io.IOUtils
import org.jboss.netty.handler.codec.http.HttpRequest
import org.junit.Assert._
import org.junit.{After, Before, Test}

import scala.collection.JavaConverters._

/** Each HTTP job of the example, over real requests to its chain served on a free port. */
class ExampleServerTest {

  private var server: HttpServer = _
  private var port: Int = _

  @Before def start(): Unit = {
    server = new ExampleModule().server(0)
    port = server.start()
  }

  @After def stop(): Unit = server.stop()

  /**
   * Yields null for an absent header, so assertNull can check that a header is missing.
   */
  private def header(response: HttpResponse[_], name: String) = response.headers.firstValue(name).orElse(null)

  /**
   * A response may carry several Set-Cookie headers; get fails the test when none starts with
   * sid=.
   */
  private def sessionCookie(response: HttpResponse[_]) =
    response.headers.allValues("Set-Cookie").asScala.find(_.startsWith("sid=")).get

  @Test def routesPagesWithAndWithoutLocalePrefix(): Unit = {
    // Without a prefix the encoder falls back to en_US; the cs-cz prefix gives cs_CZ.
    assertTrue(text(get(port, "/index")).contains("Locale: en_US"))
    val prefixed = get(port, "/cs-cz/index")
    assertEquals(200, prefixed.statusCode)
    assertTrue(text(prefixed).contains("Locale: cs_CZ"))
  }

  @Test def servesStaticFiles(): Unit = {
    val css = get(port, "/static/site.css")
    assertEquals("text/css", header(css, "Content-Type"))
    // The expected content is read from the working directory, which is the file root
    // ExampleModule configures.
    assertEquals(new String(Files.readAllBytes(Paths.get("example/static/site.css")), "UTF-8"), text(css))

    val zipped = get(port, "/static/app.js", "Accept-Encoding", "gzip")
    assertEquals("application/javascript", header(zipped, "Content-Type"))
    assertEquals("gzip", header(zipped, "Content-Encoding"))
    val unzipped = IOUtils.toString(new GZIPInputStream(new ByteArrayInputStream(zipped.body)), "UTF-8")
    // The expected text comes from the classpath, so this file is served by the class-loading
    // static module and compressed because of Accept-Encoding.
    assertEquals(IOUtils.toString(getClass.getResource("/static/app.js"), "UTF-8"), unzipped)

    assertEquals(404, get(port, "/static/missing.css").statusCode)
    // The path resolves to an existing file, but the .. segment still gets 404.
    assertEquals(404, get(port, "/static/../static/site.css").statusCode)
  }

  @Test def handlesGetAndPostAndEncodesResults(): Unit = {
    val download = get(port, "/download")
    assertEquals("attachment; filename=\"hello world.txt\"", header(download, "Content-Disposition"))
    assertEquals("text/plain", header(download, "Content-Type"))
    assertEquals("Hello!", text(download))

    // The body decodes to b=2 and a=<1>; sorting and escaping give a=&lt;1&gt;, b=2.
    val form = send(port, "POST", "/form", "b=2&a=%3C1%3E")
    assertEquals("text/html", header(form, "Content-Type"))
    assertEquals("a=&lt;1&gt;, b=2", text(form))

    // %zz is not a valid percent escape, and the malformed body is answered with 400.
    assertEquals(400, send(port, "POST", "/form", "a=%zz").statusCode)
  }

  @Test def rendersPagesThroughTheTemplateMapping(): Unit = {
    val page = get(port, "/index")
    assertEquals("text/html", header(page, "Content-Type"))
    // A request without a cookie gets a new session, so the count starts at 1.
    assertTrue(text(page).contains("<h1>Visits: 1</h1>"))
    assertTrue(text(get(port, "/index", "User-Agent", "Mozilla/5.0 (Mobile)")).contains("Mobile visits: 1"))
    assertTrue(text(get(port, "/error?error=access_denied", "User-Agent", "Mozilla/5.0 (Mobile)")).contains("<p>access_denied</p>"))
    // Only the page text is checked here; the status of the not-found page is not.
    assertTrue(text(get(port, "/en-us/nosuch")).contains("Page not found"))
  }

  @Test def readsRequestCookiesAndWritesSetCookieAlsoOnRedirect(): Unit = {
    // split(";")(0) keeps sid=value and drops attributes such as Max-Age.
    val cookie = sessionCookie(get(port, "/index")).split(";")(0)
    // Putting another cookie before sid checks that sid is found among several.
    val redirect = get(port, "/go", "Cookie", "other=1; " + cookie)
    assertEquals(303, redirect.statusCode)
    assertEquals("/error?error=access_denied&action=home", header(redirect, "Location"))
    // The 303 response still refreshes the same session cookie.
    assertTrue(sessionCookie(redirect).startsWith(cookie + ";"))
  }

  @Test def keepsCookieSessionsThroughTheWriteThroughCache(): Unit = {
    val first = get(port, "/index")
    val cookie = sessionCookie(first).split(";")(0)
    assertTrue(sessionCookie(first).contains("Max-Age=3600"))

    val second = get(port, "/index", "Cookie", cookie)
    assertTrue(text(second).contains("Visits: 2"))
    assertTrue(sessionCookie(second).startsWith(cookie + ";"))

    // An unknown id is not adopted: a new session with a different id is created, and its count
    // starts at 1.
    val unknown = get(port, "/index", "Cookie", "sid=unknownSession01")
    assertTrue(text(unknown).contains("Visits: 1"))
    assertFalse(sessionCookie(unknown).startsWith("sid=unknownSession01"))

    val logout = get(port, "/logout", "Cookie", cookie)
    // Logout sends an empty sid with Max-Age=0. The old id then starts a new session at Visits 1.
    assertTrue(sessionCookie(logout), sessionCookie(logout).matches("sid=; Max-Age=0;.*"))
    assertTrue(text(get(port, "/index", "Cookie", cookie)).contains("Visits: 1"))
  }

  @Test def addsLastModifiedCacheSecurityAndCorsHeaders(): Unit = {
    val css = get(port, "/static/site.css")
    val lastModified = header(css, "Last-Modified")
    assertNotNull(lastModified)
    assertEquals("max-age=3600, private", header(css, "Cache-Control"))
    assertEquals("DENY", header(css, "X-Frame-Options"))
    assertEquals("nosniff", header(css, "X-Content-Type-Options"))
    // Static files get max-age=3600 while pages get max-age=0, both private.
    assertEquals("max-age=0, private", header(get(port, "/index"), "Cache-Control"))

    // Echoing Last-Modified yields 304 with an empty body, and an epoch date yields 200. Pages
    // answer 200 even with the same date.
    val notModified = get(port, "/static/site.css", "If-Modified-Since", lastModified)
    assertEquals(304, notModified.statusCode)
    assertEquals(0, notModified.body.length)
    assertEquals(200, get(port, "/static/site.css", "If-Modified-Since", "Thu, 01 Jan 1970 00:00:00 GMT").statusCode)
    assertEquals(200, get(port, "/index", "If-Modified-Since", lastModified).statusCode)

    val allowed = get(port, "/static/site.css", "Origin", "http://localhost:3000")
    assertEquals("http://localhost:3000", header(allowed, "Access-Control-Allow-Origin"))
    assertEquals("true", header(allowed, "Access-Control-Allow-Credentials"))
    assertNull(header(get(port, "/static/site.css", "Origin", "http://example.com"), "Access-Control-Allow-Origin"))
  }

  @Test def allowsOnlyListedPages(): Unit = {
    assertEquals(404, get(port, "/admin").statusCode)
    assertEquals(404, get(port, "/admin?page=index").statusCode)
    assertEquals(404, get(port, "/indexes").statusCode)
    assertEquals(200, get(port, "/index").statusCode)
  }

  @Test def redirectsFailuresToTheErrorUrl(): Unit = {
    // ExampleHandler overrides no PUT method, and the failure ends as a 307 to the URL from
    // buildErrorUrl.
    val failed = send(port, "PUT", "/index", null)
    assertEquals(307, failed.statusCode)
    assertEquals("/error?error=default&action=home", header(failed, "Location"))

    // a transport that fails to take the request, or whose worker fails while running
    val failing = new Transport {
      override def handleRequest(request: AnyRef, connection: Connection, listener: ResponseListener, attributes: java.util.Map[String, AnyRef]) =
        // /take fails while the request is being taken; any other path returns a worker that fails
        // in run, so both failure points are covered.
        if (request.asInstanceOf[HttpRequest].getUri == "/take") throw new IllegalStateException("take")
        else new RequestWorker {
          override def run(): Unit = throw new IllegalStateException("run")
          override def getSession = null
          override def isAsynchronous = false
          override def getOrderKey = null
        }
      override def channelEvent(e: CloudEvent, connection: Connection) = java.util.Collections.emptyList[EventJob]()
    }
    val module = new ExampleModule
    // The module constructor already set wrappedTransport; this later inject replaces it before
    // build.
    module.exceptionFilterFactory.inject("wrappedTransport", new TransportFactory { def createTransport(context: TransportContext) = failing })
    // The server starts at the exception filter, without cookies, sessions or page checks, so only
    // its own handling is tested.
    val failingServer = new HttpServer(0, module.exceptionFilterFactory.build.createTransport(new TransportContext))
    val failingPort = failingServer.start()
    try for (path <- Seq("/take", "/run")) {
      val redirect = get(failingPort, path)
      // The path is the assertion message, so a failure shows which case broke.
      assertEquals(path, 307, redirect.statusCode)
      assertEquals("/error?error=default&action=home", header(redirect, "Location"))
    } finally failingServer.stop()
  }
}
