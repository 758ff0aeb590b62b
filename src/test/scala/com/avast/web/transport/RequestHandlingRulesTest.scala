/*
 * Checks URL routing, response-encoder lookup and static-file serving against one WebCommonModule
 * that is set up once as a field. Each test builds only the builders it needs from that module.
 * The two mappings are wrapped in __sm__, so repeated builds return one instance and assertSame
 * can compare what routing returns with what the test built.
 */
package com.avast.web.transport

import java.io.FileNotFoundException

import com.avast.cloud.TransportContext
import com.avast.web.WebCommonModule
import com.avast.web.model.FileContent
import org.jboss.netty.handler.codec.http.{DefaultHttpRequest, HttpMethod, HttpVersion}
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

class RequestHandlingRulesTest {

  private val module = new WebCommonModule {
    staticContentLoadModuleFileImpl.addToStaticContentRoots("example/static")
    staticContentService.staticContentLoadModule(staticContentLoadModuleFileImpl)
    val postForm = __sm__(newUrlCacheMapping.method("POST").pattern("/form").handler(staticContentService))
    // The optional first group takes a locale prefix such as "en-us/", and the third group becomes
    // the routed path.
    val pages = __sm__(newUrlCacheMapping.pattern("/(([a-z]{2}-[a-z]{2})/)?(.*)").handler(staticContentService))
    combinedStaticContentLoadModule.addToModules(staticContentLoadModuleFileImpl).addToModules(staticContentLoadModuleClassImpl)
    httpResponseEncoderRegistry.addToResponseEncoders(rawEncoder).addToResponseEncoders(fileContentEncoder)
  }

  /**
   * Runs one request through a transport over the given mappings, tried in the given order; a null
   * result means no mapping matched.
   */
  private def route(mappings: Seq[UrlCacheMapping], method: HttpMethod, path: String) =
    new LocaleUrlPatternMatchingTransport(mappings.asJava, new TransportContext)
      .matchPrefix(null, new DefaultHttpRequest(HttpVersion.HTTP_1_1, method, path), path)
      .asInstanceOf[LocaleUrlPatternMatchingTransport.MatchResult]

  @Test def routesByMethodAndPatternInOrderAndDropsTheLocale(): Unit = {
    val postForm = module.postForm.build
    val pages = module.pages.build
    assertSame(postForm, route(Seq(postForm, pages), HttpMethod.POST, "/form").mapping)
    // GET /form skips postForm, which only takes POST, and falls through to pages, which yields
    // path "form".
    val get = route(Seq(postForm, pages), HttpMethod.GET, "/form")
    assertSame(pages, get.mapping)
    assertEquals("form", get.path)
    assertEquals("GET", get.method)
    // "/en-us/index" and "/index" both reduce to "index", so the locale prefix never reaches the
    // path.
    assertEquals("index", route(Seq(pages), HttpMethod.GET, "/en-us/index").path)
    assertEquals("index", route(Seq(pages), HttpMethod.GET, "/index").path)
    assertNull(route(Seq(postForm), HttpMethod.GET, "/form"))
  }

  @Test def findsEncodersByExactTypeOrSupertype(): Unit = {
    val registry = module.httpResponseEncoderRegistry.build
    assertSame(module.rawEncoder.build, registry.findSupportedEncoder(classOf[String]))
    // The anonymous subclass gives a class that is only a subtype of FileContent, so the lookup
    // has to match on a supertype.
    val download = new FileContent("a.txt", "text/plain", Array[Byte]()) {}
    assertSame(module.fileContentEncoder.build, registry.findSupportedEncoder(download.getClass))
    assertThrows(classOf[UnsupportedOperationException], () => registry.findSupportedEncoder(classOf[Integer]))

    // Registering a second raw encoder makes the registry's build throw.
    val twice = new WebCommonModule { httpResponseEncoderRegistry.addToResponseEncoders(rawEncoder).addToResponseEncoders(newRawEncoder) }
    assertThrows(classOf[UnsupportedOperationException], () => twice.httpResponseEncoderRegistry.build)
  }

  @Test def staticModulesServeOnlyFilesInsideTheirRoots(): Unit = {
    val files = module.staticContentLoadModuleFileImpl.build
    assertNotNull(files.getInputStreamForPath("/site.css"))
    // Paths that climb out of the root, the root itself, the empty path and a missing file all
    // throw.
    Seq("/../../pom.xml", "/", "", "/missing.css").foreach { path =>
      assertThrows(path, classOf[FileNotFoundException], () => files.getInputStreamForPath(path))
    }

    val classPath = module.staticContentLoadModuleClassImpl.build
    // The class-path module returns null for a missing file but throws for a directory.
    assertNull(classPath.getInputStreamForPath("/static/missing.js"))
    assertThrows(classOf[FileNotFoundException], () => classPath.getInputStreamForPath("/static"))

    val combined = module.combinedStaticContentLoadModule.build
    assertNotNull(combined.getInputStreamForPath("/static/app.js"))
    assertNull(combined.getInputStreamForPath("/missing.css"))
  }
}
