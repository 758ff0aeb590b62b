/*
 * Supplies the application classes ExampleModule injects: the page handler, the locale-picking
 * page encoder, the classpath template loader and the error-URL builder for the exception filter.
 * The handler returns plain values (String, FileContent, PageModel) and leaves rendering to the
 * encoder registry. It signals redirects and unknown pages by throwing Redirect or
 * PageNotFoundException, which the surrounding chain turns into responses. State lasts across
 * requests only as CacheValue entries put into the session, such as Visits.
 */
package com.avast.web.example

import java.nio.charset.StandardCharsets.UTF_8
import java.util.Locale

import com.avast.web.cache.CacheValue
import com.avast.web.filter.{AbstractExceptionFilterFactory, CookieFilterFactory}
import com.avast.web.freemarker.FreeMarkerManager
import com.avast.web.handler.BasicHandler
import com.avast.web.model.{ErrorModel, FileContent, PageModel}
import com.avast.web.response.AbstractPageEncoder
import com.avast.web.util.SessionUtils
import com.avast.web.{Redirect, RequestWrapper, TemplateLocation}
import com.avast.web.exception.PageNotFoundException
import freemarker.template.{Configuration, Template}
import org.apache.commons.lang3.StringEscapeUtils
import org.apache.http.NameValuePair
import org.apache.http.client.utils.URLEncodedUtils
import org.apache.http.message.BasicNameValuePair

import scala.collection.JavaConverters._

/** The caller's parts of the example: what an application writes beside the library. */

/** A visit count kept in the session. */
case class Visits(count: Int) extends CacheValue {
  /**
   * Visits is an immutable case class, so handing out itself is already safe from mutation; Count
   * in WriteThroughCacheTest returns a copy instead.
   */
  override def getMutationSafeReference: CacheValue = this
}

class ExampleHandler extends BasicHandler(false, false) {

  /**
   * getPath holds the page after any locale prefix, so /cs-cz/index and /index both arrive here as
   * index.
   */
  override def handleGetRequest(request: RequestWrapper): AnyRef = request.getPath match {
    case "index" =>
      val session = SessionUtils.getSession(request.getAttributes)
      // A session without visits counts 0 + 1 = 1, and a stored Visits(2) becomes 3. The value is
      // put back so the session keeps it for the next request.
      val visits = Option(session.get("visits", classOf[Visits])).map(_.count).getOrElse(0) + 1
      session.put("visits", Visits(visits))
      // The model map is a Java map of AnyRef, so the Int is boxed explicitly.
      new PageModel(TemplateLocation.getDefault("index.ftl"), Map[String, AnyRef]("visits" -> Int.box(visits)).asJava, "index")
    case "error" =>
      // Only the first value of each GET parameter is kept. For example, ?error=access_denied
      // fills the error model, and the page shows access_denied.
      val params = request.getGetParameters.asScala.map { case (name, values) => new BasicNameValuePair(name, values.get(0)): NameValuePair }
      val errorModel = new ErrorModel
      errorModel.fromParams(params.toList.asJava)
      PageModel.createErrorPage(errorModel)
    // ExampleServerTest sees this as Content-Disposition attachment with the quoted filename,
    // because the name contains a space.
    case "download" => new FileContent("hello world.txt", "text/plain", "Hello!".getBytes(UTF_8))
    case "logout" =>
      // After this, ExampleServerTest gets a sid cookie with an empty value and Max-Age=0. The old
      // id then starts again at Visits 1.
      SessionUtils.getSession(request.getAttributes).invalidateSession()
      "Logged out."
    // The thrown Redirect becomes a 303 to /error?error=access_denied&action=home, and the session
    // cookie is still sent on that response.
    case "go" => throw Redirect.error("/error", ErrorModel.ACCESS_DENIED, request.getAttributes)
    case other => throw new PageNotFoundException(other)
  }

  /** Answers the form's fields, sorted by name. */
  override def handlePostRequest(request: RequestWrapper): AnyRef =
    // Fields are sorted by name, and each name=value pair is escaped as a whole. For example,
    // b=2&a=<1> becomes a=&lt;1&gt;, b=2. Only the first value of a repeated field is used.
    request.getPostParameters.asScala.toSeq.sortBy(_._1)
      .map { case (name, values) => StringEscapeUtils.escapeHtml4(name + "=" + values.get(0)) }.mkString(", ")
}

/** Renders pages in the locale of the URL's prefix, e.g. /cs-cz/index; en-US without one. */
class ExamplePageEncoder extends AbstractPageEncoder {
  /**
   * Reads the raw request URI that the cookie filter stored, because getPath has lost the prefix.
   * The anchored pattern turns /cs-cz/index into new Locale("cs", "CZ"), which prints as cs_CZ; a
   * URI without a prefix gets Locale.US.
   */
  override protected def getLocale(request: RequestWrapper): Locale =
    "^/([a-zA-Z]{2})-([a-zA-Z]{2})/".r.findFirstMatchIn(request.getAttributes.get(CookieFilterFactory.REQUEST_URI_NAME).toString)
      .map(prefix => new Locale(prefix.group(1), prefix.group(2))).getOrElse(Locale.US)
}

class ClasspathFreeMarkerManager extends FreeMarkerManager {
  /**
   * VERSION_2_3_23 sets FreeMarker's compatibility level. Templates are loaded relative to the
   * classpath root in UTF-8.
   */
  private val configuration = new Configuration(Configuration.VERSION_2_3_23)
  configuration.setClassForTemplateLoading(getClass, "/")
  configuration.setDefaultEncoding("UTF-8")

  /**
   * FreeMarker's localized lookup tries locale-specific variants of tmplName before the plain
   * name.
   */
  override def getTemplate(locale: Locale, tmplName: String): Template = configuration.getTemplate(tmplName, locale)
}

/** Sends every failure to the error page with the default error model. */
class ExampleExceptionFilterFactory extends AbstractExceptionFilterFactory {
  /**
   * The throwable and attributes are ignored. ErrorModel.DEFAULT's parameters are URL-encoded,
   * giving /error?error=default&action=home in ExampleServerTest.
   */
  override def buildErrorUrl(throwable: Throwable, attributes: java.util.Map[String, AnyRef]): String = {
    val params = new java.util.ArrayList[NameValuePair]()
    ErrorModel.DEFAULT.toParams(params)
    "/error?" + URLEncodedUtils.format(params, UTF_8)
  }
}
