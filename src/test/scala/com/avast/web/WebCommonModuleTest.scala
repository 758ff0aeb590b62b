/*
 * Exercises WebCommonModule's builders without the example. One module subclass configures a
 * static-file chain behind the cookie filter, serves it on a free port, and checks files from two
 * roots, builder caching and the browser template mapping. A second test checks that building with
 * a required property unset names that property in its error.
 */
package com.avast.web

import com.avast.cloud.{HttpServer, TransportContext}
import org.junit.Assert._
import org.junit.Test

class WebCommonModuleTest {

  @Test
  def buildsAChainThroughTheModuleBuilders(): Unit = {
    val module = new WebCommonModule {
      // Both roots are relative to the working directory. pom.xml is found under the first root
      // and mime.types under the second.
      staticContentLoadModuleFileImpl.addToStaticContentRoots(".").addToStaticContentRoots("src/main/resources")
      staticContentService.staticContentLoadModule(staticContentLoadModuleFileImpl)
      urlCacheMapping.pattern("/.*").handler(staticContentService)
      localeUrlMappingTransportFactory.addToUrlMappings(urlCacheMapping)
      cookieFilterFactory.wrappedTransport(localeUrlMappingTransportFactory)
      browserTemplateMapping.putToBrowserToFolderMapping("Mobile", "mobile")
    }
    // Port 0 lets the server pick a free port, which start returns.
    val server = new HttpServer(0, module.cookieFilterFactory.build.createTransport(new TransportContext))
    val port = server.start()
    try {
      val fromFirstRoot = TestHttp.get(port, "/pom.xml")
      assertEquals(200, fromFirstRoot.statusCode)
      assertEquals("text/xml", fromFirstRoot.headers.firstValue("Content-Type").get)
      val fromSecondRoot = TestHttp.get(port, "/mime.types")
      // The file mime.types itself lists text/css, so finding that text proves its content was
      // served.
      assertTrue(TestHttp.text(fromSecondRoot).contains("text/css"))
    } finally server.stop()

    // Building the same builder twice returns the same instance.
    assertSame(module.staticContentService.build, module.staticContentService.build)

    val request = new RequestWrapper
    // Request headers are read from the attributes under keys prefixed Request:, so this user
    // agent selects the Mobile folder mapping.
    request.setAttributes(java.util.Collections.singletonMap[String, AnyRef]("Request:User-Agent", "Mozilla/5.0 (Mobile)"))
    val mapped = module.browserTemplateMapping.build.map(TemplateLocation.getDefault("index.ftl"), request)
    assertEquals("templates/mobile/index.ftl", mapped.evaluate)
  }

  @Test
  def aMissingRequiredPropertyIsNamed(): Unit = {
    val module = new WebCommonModule {}
    // Only cookieName is set, so build fails, and the message quotes the first missing property,
    // 'cookieDomain'.
    val error = assertThrows(classOf[IllegalStateException], () => module.newCookieConfiguration.cookieName("sid").build)
    assertTrue(error.getMessage, error.getMessage.contains("'cookieDomain'"))
  }
}
