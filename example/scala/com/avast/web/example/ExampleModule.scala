/*
 * Builds the example's server by configuring, in the constructor body, both the builders this
 * module creates and the shared builders it inherits from WebCommonModule. Each transport factory
 * is handed the next one as wrappedTransport, so building the outermost cookie filter factory
 * builds the whole chain. Every builder is therefore set before server calls build. main builds
 * the module, asks server for a server on the configured port and prints the port that start
 * returns.
 */
package com.avast.web.example

import com.avast.cloud.{HttpServer, TransportContext}
import com.avast.cloudutils.cassandra.astyanax.CassandraClusterProvider
import com.avast.web.WebCommonModule

/**
 * The example's configuration: the library's filters, handlers, encoders and sessions wired
 * through WebCommonModule's builders, from the outermost filter in:
 * cookies, sessions, Last-Modified and headers, allowed pages, errors, then routing to static
 * files or to the page handler, with an optional locale prefix such as /en-us/.
 */
class ExampleModule extends WebCommonModule {

  /**
   * Creates a SyringeBuilder for the class and passes it through __sm__ before a field keeps it.
   * The module's own encoder, handler and filter go through this, as do the external clients.
   */
  def builder[T](instanceClass: Class[T]) = __sm__(new SyringeBuilder[T](instanceClass))

  val cassandraClusterProvider = builder(classOf[CassandraClusterProvider])
  val freeMarkerManager = builder(classOf[ClasspathFreeMarkerManager])
  /**
   * inject receives other builders, not built objects. A val named here must already be
   * initialized: freeMarkerManager is set on the line above, and templateMappingChain comes from
   * the superclass. A later val would still be null at this point.
   */
  val pageEncoder = builder(classOf[ExamplePageEncoder])
    .inject("freeMarkerManager", freeMarkerManager).inject("templateMappingChain", templateMappingChain)
  val handler = builder(classOf[ExampleHandler]).inject("httpResponseEncoderRegistry", httpResponseEncoderRegistry)
  /**
   * Wrapping the routing transport puts the exception filter directly outside routing, so failures
   * from static files and ExampleHandler reach buildErrorUrl. ExampleServerTest swaps this
   * property with a later inject.
   */
  val exceptionFilterFactory = builder(classOf[ExampleExceptionFilterFactory]).inject("wrappedTransport", localeUrlMappingTransportFactory)

  // Max age 3600 seconds is one hour, which ExampleServerTest reads back as Max-Age=3600.
  // cookieSecure(false) lets the sid cookie travel over the plain HTTP this server speaks.
  cookieConfiguration.cookieName("sid").cookiePath("/").cookieDomain("127.0.0.1").cookieSecure(false).maxAge(3600)
  cacheDaoImpl.cassandraClusterProvider(cassandraClusterProvider).keySpace("web").cfName("sessions")
  persistentWriteThroughCacheImpl.persistentCacheDao(cacheDaoImpl)
  // 3600 * 1000 ms is one hour, matching the cookie's max age. Sessions pass through the
  // write-through cache before its Cassandra DAO, which uses the web keyspace and the sessions
  // column family.
  sessionManagerImpl.persistentWriteThroughCache(persistentWriteThroughCacheImpl).sessionDurationInMillis(3600 * 1000)
    .sessionCookieConfiguration(cookieConfiguration)

  // WebCommonModuleTest shows the effect: a user agent containing Mobile maps index.ftl to
  // templates/mobile/index.ftl.
  browserTemplateMapping.putToBrowserToFolderMapping("Mobile", "mobile")
  templateMappingChain.addToStrategies(browserTemplateMapping)
  // ExampleServerTest sees what these encoders produce. A String from the handler comes back as
  // text/html. A FileContent comes back as an attachment. A PageModel is rendered through
  // pageEncoder and FreeMarker.
  httpResponseEncoderRegistry.addToResponseEncoders(rawEncoder).addToResponseEncoders(fileContentEncoder).addToResponseEncoders(pageEncoder)

  // The root is relative to the working directory, so example/static/site.css is served from disk.
  // The class module then covers classpath resources such as /static/app.js.
  staticContentLoadModuleFileImpl.addToStaticContentRoots("example")
  combinedStaticContentLoadModule.addToModules(staticContentLoadModuleFileImpl).addToModules(staticContentLoadModuleClassImpl)
  staticContentService.staticContentLoadModule(combinedStaticContentLoadModule).cacheContent(true)
  // /static/.* is listed first, so static paths never reach the page handler. The second pattern
  // takes an optional xx-yy prefix as group 2 and the page as group 3. For example, /cs-cz/index
  // gives cs-cz and index, and /index gives index with no prefix.
  localeUrlMappingTransportFactory
    .addToUrlMappings(newUrlCacheMapping.pattern("/static/.*").handler(staticContentService).cacheContent(true))
    .addToUrlMappings(newUrlCacheMapping.pattern("/(([a-zA-Z]{2}-[a-zA-Z]{2})/)?(.*)").handler(handler))

  // ExampleServerTest shows that listing index does not admit /indexes. It also shows that a query
  // such as /admin?page=index does not admit /admin. Both get 404.
  Seq("static/", "en-us/", "cs-cz/", "index", "error", "form", "download", "logout", "go").foreach(pagePreFilterFactory.addToAllowedPages(_))
  pagePreFilterFactory.wrappedTransport(exceptionFilterFactory)
  lastModifiedFilterFactory.wrappedTransport(pagePreFilterFactory).lastModified(System.currentTimeMillis / 1000 * 1000)
    .keepAliveTimeOut(10).addToOriginRegexs("https?://localhost(:\\d+)?")
  // The session filter and sessionManagerImpl share one cookieConfiguration, so the cookie the
  // filter reads has the name and lifetime the manager writes.
  sessionFilterFactory.wrappedTransport(lastModifiedFilterFactory).sessionCookieConfiguration(cookieConfiguration)
    .sessionManager(sessionManagerImpl)
  cookieFilterFactory.wrappedTransport(sessionFilterFactory)

  /**
   * Port 0 asks for any free port; the tests use that and then take the real port from start.
   */
  def server(port: Int) = new HttpServer(port, cookieFilterFactory.build.createTransport(new TransportContext))
}

/** Serves the example on 127.0.0.1, on the port of the setting example.port (8080 by default). */
object ExampleMain {
  def main(args: Array[String]): Unit = {
    // Integer.getInteger reads a JVM system property, not an environment variable, so the port is
    // chosen with -Dexample.port.
    val port = new ExampleModule().server(Integer.getInteger("example.port", 8080)).start()
    println(s"Serving on http://127.0.0.1:$port/index")
  }
}
