package com.avast.web

import java.lang.{String => juString}
import javax.annotation.Generated
import scala.Predef.{any2ArrowAssoc, classOf, double2Double, Map => PMap, Set => PSet}
import scala.collection.JavaConverters._

@Generated(value = Array("Syringe")) trait WebCommonModule extends com.avast.syringe.config.perspective.SyringeModule {

  object UrlCacheMappingBuilder {
    type instanceType = com.avast.web.transport.UrlCacheMapping
    val instanceClass = classOf[com.avast.web.transport.UrlCacheMapping]
  }
  class UrlCacheMappingBuilder(instanceClass: Class[_]) extends SyringeBuilder[UrlCacheMappingBuilder.instanceType](instanceClass) with com.avast.syringe.config.perspective.JMXRegistry[UrlCacheMappingBuilder.instanceType] {

    def this() = this(UrlCacheMappingBuilder.instanceClass)

    def set(propertyName: String, value: => Any) = inject(propertyName, value)
    def method(value: => String) = inject("method", value)
    def pattern(value: => String) = inject("pattern", value)
    def queryType(value: => Int) = inject("queryType", value)
    def handler(value: => com.avast.syringe.config.perspective.Builder[_]) = inject("handler", value)
    def cacheContent(value: => Boolean) = inject("cacheContent", value)
  }

  def newUrlCacheMapping: UrlCacheMappingBuilder = new UrlCacheMappingBuilder().initialize

  lazy val urlCacheMapping = __sm__(newUrlCacheMapping)

  object LocaleUrlMappingTransportFactoryBuilder {
    type instanceType = com.avast.web.transport.LocaleUrlPatternMatchingTransportFactory
    val instanceClass = classOf[com.avast.web.transport.LocaleUrlPatternMatchingTransportFactory]
  }
  class LocaleUrlMappingTransportFactoryBuilder(instanceClass: Class[_]) extends SyringeBuilder[LocaleUrlMappingTransportFactoryBuilder.instanceType](instanceClass) with com.avast.syringe.config.perspective.JMXRegistry[LocaleUrlMappingTransportFactoryBuilder.instanceType] {

    def this() = this(LocaleUrlMappingTransportFactoryBuilder.instanceClass)

    def set(propertyName: String, value: => Any) = inject(propertyName, value)
    def globalEncKeyHex(value: => String) = inject("globalEncKeyHex", value)
    def superSecret(value: => String) = inject("superSecret", value)
    def keepAlive(value: => Boolean) = inject("keepAlive", value)
    def addToUrlMappings(value: => com.avast.syringe.config.perspective.Builder[_]) = inject("urlMappings", value)
  }

  def newLocaleUrlMappingTransportFactory: LocaleUrlMappingTransportFactoryBuilder = new LocaleUrlMappingTransportFactoryBuilder().initialize

  lazy val localeUrlMappingTransportFactory = __sm__(newLocaleUrlMappingTransportFactory)

  object TemplateMappingChainBuilder {
    type instanceType = com.avast.web.TemplateMappingChain
    val instanceClass = classOf[com.avast.web.TemplateMappingChain]
  }
  class TemplateMappingChainBuilder(instanceClass: Class[_]) extends SyringeBuilder[TemplateMappingChainBuilder.instanceType](instanceClass) with com.avast.syringe.config.perspective.JMXRegistry[TemplateMappingChainBuilder.instanceType] {

    def this() = this(TemplateMappingChainBuilder.instanceClass)

    def set(propertyName: String, value: => Any) = inject(propertyName, value)
    def addToStrategies(value: => com.avast.syringe.config.perspective.Builder[_]) = inject("strategies", value)
  }

  def newTemplateMappingChain: TemplateMappingChainBuilder = new TemplateMappingChainBuilder().initialize

  lazy val templateMappingChain = __sm__(newTemplateMappingChain)

  object StaticContentLoadModuleFileImplBuilder {
    type instanceType = com.avast.web.StaticContentLoadModuleFileImpl
    val instanceClass = classOf[com.avast.web.StaticContentLoadModuleFileImpl]
  }
  class StaticContentLoadModuleFileImplBuilder(instanceClass: Class[_]) extends SyringeBuilder[StaticContentLoadModuleFileImplBuilder.instanceType](instanceClass) with com.avast.syringe.config.perspective.JMXRegistry[StaticContentLoadModuleFileImplBuilder.instanceType] {

    def this() = this(StaticContentLoadModuleFileImplBuilder.instanceClass)

    def set(propertyName: String, value: => Any) = inject(propertyName, value)
    def addToStaticContentRoots(value: => juString) = inject("staticContentRoots", value)
  }

  def newStaticContentLoadModuleFileImpl: StaticContentLoadModuleFileImplBuilder = new StaticContentLoadModuleFileImplBuilder().initialize

  lazy val staticContentLoadModuleFileImpl = __sm__(newStaticContentLoadModuleFileImpl)

  object StaticContentLoadModuleClassImplBuilder {
    type instanceType = com.avast.web.StaticContentLoadModuleClassImpl
    val instanceClass = classOf[com.avast.web.StaticContentLoadModuleClassImpl]
  }
  class StaticContentLoadModuleClassImplBuilder(instanceClass: Class[_]) extends SyringeBuilder[StaticContentLoadModuleClassImplBuilder.instanceType](instanceClass) with com.avast.syringe.config.perspective.JMXRegistry[StaticContentLoadModuleClassImplBuilder.instanceType] {

    def this() = this(StaticContentLoadModuleClassImplBuilder.instanceClass)

    def set(propertyName: String, value: => Any) = inject(propertyName, value)
  }

  def newStaticContentLoadModuleClassImpl: StaticContentLoadModuleClassImplBuilder = new StaticContentLoadModuleClassImplBuilder().initialize

  lazy val staticContentLoadModuleClassImpl = __sm__(newStaticContentLoadModuleClassImpl)

  object RawEncoderBuilder {
    type instanceType = com.avast.web.response.RawEncoder
    val instanceClass = classOf[com.avast.web.response.RawEncoder]
  }
  class RawEncoderBuilder(instanceClass: Class[_]) extends SyringeBuilder[RawEncoderBuilder.instanceType](instanceClass) with com.avast.syringe.config.perspective.JMXRegistry[RawEncoderBuilder.instanceType] {

    def this() = this(RawEncoderBuilder.instanceClass)

    def set(propertyName: String, value: => Any) = inject(propertyName, value)
  }

  def newRawEncoder: RawEncoderBuilder = new RawEncoderBuilder().initialize

  lazy val rawEncoder = __sm__(newRawEncoder)

  object FileContentEncoderBuilder {
    type instanceType = com.avast.web.response.FileContentEncoder
    val instanceClass = classOf[com.avast.web.response.FileContentEncoder]
  }
  class FileContentEncoderBuilder(instanceClass: Class[_]) extends SyringeBuilder[FileContentEncoderBuilder.instanceType](instanceClass) with com.avast.syringe.config.perspective.JMXRegistry[FileContentEncoderBuilder.instanceType] {

    def this() = this(FileContentEncoderBuilder.instanceClass)

    def set(propertyName: String, value: => Any) = inject(propertyName, value)
  }

  def newFileContentEncoder: FileContentEncoderBuilder = new FileContentEncoderBuilder().initialize

  lazy val fileContentEncoder = __sm__(newFileContentEncoder)

  object SessionManagerImplBuilder {
    type instanceType = com.avast.web.manager.SessionManagerImpl
    val instanceClass = classOf[com.avast.web.manager.SessionManagerImpl]
  }
  class SessionManagerImplBuilder(instanceClass: Class[_]) extends SyringeBuilder[SessionManagerImplBuilder.instanceType](instanceClass) with com.avast.syringe.config.perspective.JMXRegistry[SessionManagerImplBuilder.instanceType] {

    def this() = this(SessionManagerImplBuilder.instanceClass)

    def set(propertyName: String, value: => Any) = inject(propertyName, value)
    def persistentWriteThroughCache(value: => com.avast.syringe.config.perspective.Builder[_]) = inject("persistentWriteThroughCache", value)
    def sessionDurationInMillis(value: => Int) = inject("sessionDurationInMillis", value)
    def sessionCookieConfiguration(value: => com.avast.syringe.config.perspective.Builder[_]) = inject("sessionCookieConfiguration", value)
  }

  def newSessionManagerImpl: SessionManagerImplBuilder = new SessionManagerImplBuilder().initialize

  lazy val sessionManagerImpl = __sm__(newSessionManagerImpl)

  object HttpResponseEncoderRegistryBuilder {
    type instanceType = com.avast.web.HttpResponseEncoderRegistry
    val instanceClass = classOf[com.avast.web.HttpResponseEncoderRegistry]
  }
  class HttpResponseEncoderRegistryBuilder(instanceClass: Class[_]) extends SyringeBuilder[HttpResponseEncoderRegistryBuilder.instanceType](instanceClass) with com.avast.syringe.config.perspective.JMXRegistry[HttpResponseEncoderRegistryBuilder.instanceType] {

    def this() = this(HttpResponseEncoderRegistryBuilder.instanceClass)

    def set(propertyName: String, value: => Any) = inject(propertyName, value)
    def addToResponseEncoders(value: => com.avast.syringe.config.perspective.Builder[_]) = inject("responseEncoders", value)
  }

  def newHttpResponseEncoderRegistry: HttpResponseEncoderRegistryBuilder = new HttpResponseEncoderRegistryBuilder().initialize

  lazy val httpResponseEncoderRegistry = __sm__(newHttpResponseEncoderRegistry)

  object StaticContentServiceBuilder {
    type instanceType = com.avast.web.handler.StaticContentService
    val instanceClass = classOf[com.avast.web.handler.StaticContentService]
  }
  class StaticContentServiceBuilder(instanceClass: Class[_]) extends SyringeBuilder[StaticContentServiceBuilder.instanceType](instanceClass) with com.avast.syringe.config.perspective.JMXRegistry[StaticContentServiceBuilder.instanceType] {

    def this() = this(StaticContentServiceBuilder.instanceClass)

    def set(propertyName: String, value: => Any) = inject(propertyName, value)
    def cacheContent(value: => Boolean) = inject("cacheContent", value)
    def staticContentLoadModule(value: => com.avast.syringe.config.perspective.Builder[_]) = inject("staticContentLoadModule", value)
  }

  def newStaticContentService: StaticContentServiceBuilder = new StaticContentServiceBuilder().initialize

  lazy val staticContentService = __sm__(newStaticContentService)

  object SessionFilterFactoryBuilder {
    type instanceType = com.avast.web.filter.SessionFilterFactory
    val instanceClass = classOf[com.avast.web.filter.SessionFilterFactory]
  }
  class SessionFilterFactoryBuilder(instanceClass: Class[_]) extends SyringeBuilder[SessionFilterFactoryBuilder.instanceType](instanceClass) with com.avast.syringe.config.perspective.JMXRegistry[SessionFilterFactoryBuilder.instanceType] {

    def this() = this(SessionFilterFactoryBuilder.instanceClass)

    def set(propertyName: String, value: => Any) = inject(propertyName, value)
    def wrappedTransport(value: => com.avast.syringe.config.perspective.Builder[_]) = inject("wrappedTransport", value)
    def sessionCookieConfiguration(value: => com.avast.syringe.config.perspective.Builder[_]) = inject("sessionCookieConfiguration", value)
    def sessionManager(value: => com.avast.syringe.config.perspective.Builder[_]) = inject("sessionManager", value)
  }

  def newSessionFilterFactory: SessionFilterFactoryBuilder = new SessionFilterFactoryBuilder().initialize

  lazy val sessionFilterFactory = __sm__(newSessionFilterFactory)

  object PagePreFilterFactoryBuilder {
    type instanceType = com.avast.web.filter.PagePreFilterFactory
    val instanceClass = classOf[com.avast.web.filter.PagePreFilterFactory]
  }
  class PagePreFilterFactoryBuilder(instanceClass: Class[_]) extends SyringeBuilder[PagePreFilterFactoryBuilder.instanceType](instanceClass) with com.avast.syringe.config.perspective.JMXRegistry[PagePreFilterFactoryBuilder.instanceType] {

    def this() = this(PagePreFilterFactoryBuilder.instanceClass)

    def set(propertyName: String, value: => Any) = inject(propertyName, value)
    def wrappedTransport(value: => com.avast.syringe.config.perspective.Builder[_]) = inject("wrappedTransport", value)
    def addToAllowedPages(value: => juString) = inject("allowedPages", value)
  }

  def newPagePreFilterFactory: PagePreFilterFactoryBuilder = new PagePreFilterFactoryBuilder().initialize

  lazy val pagePreFilterFactory = __sm__(newPagePreFilterFactory)

  object LastModifiedFilterFactoryBuilder {
    type instanceType = com.avast.web.filter.LastModifiedFilterFactory
    val instanceClass = classOf[com.avast.web.filter.LastModifiedFilterFactory]
  }
  class LastModifiedFilterFactoryBuilder(instanceClass: Class[_]) extends SyringeBuilder[LastModifiedFilterFactoryBuilder.instanceType](instanceClass) with com.avast.syringe.config.perspective.JMXRegistry[LastModifiedFilterFactoryBuilder.instanceType] {

    def this() = this(LastModifiedFilterFactoryBuilder.instanceClass)

    def set(propertyName: String, value: => Any) = inject(propertyName, value)
    def wrappedTransport(value: => com.avast.syringe.config.perspective.Builder[_]) = inject("wrappedTransport", value)
    def lastModified(value: => Long) = inject("lastModified", value)
    def cacheContent(value: => Boolean) = inject("cacheContent", value)
    def staticContentMaxAge(value: => Int) = inject("staticContentMaxAge", value)
    def keepAliveTimeOut(value: => Int) = inject("keepAliveTimeOut", value)
    def canUseIframe(value: => Boolean) = inject("canUseIframe", value)
    def addToOriginRegexs(value: => juString) = inject("originRegexs", value)
  }

  def newLastModifiedFilterFactory: LastModifiedFilterFactoryBuilder = new LastModifiedFilterFactoryBuilder().initialize

  lazy val lastModifiedFilterFactory = __sm__(newLastModifiedFilterFactory)

  object CookieFilterFactoryBuilder {
    type instanceType = com.avast.web.filter.CookieFilterFactory
    val instanceClass = classOf[com.avast.web.filter.CookieFilterFactory]
  }
  class CookieFilterFactoryBuilder(instanceClass: Class[_]) extends SyringeBuilder[CookieFilterFactoryBuilder.instanceType](instanceClass) with com.avast.syringe.config.perspective.JMXRegistry[CookieFilterFactoryBuilder.instanceType] {

    def this() = this(CookieFilterFactoryBuilder.instanceClass)

    def set(propertyName: String, value: => Any) = inject(propertyName, value)
    def wrappedTransport(value: => com.avast.syringe.config.perspective.Builder[_]) = inject("wrappedTransport", value)
  }

  def newCookieFilterFactory: CookieFilterFactoryBuilder = new CookieFilterFactoryBuilder().initialize

  lazy val cookieFilterFactory = __sm__(newCookieFilterFactory)

  object PersistentTicketRegistryDaoImplBuilder {
    type instanceType = com.avast.web.dao.cass.PersistentTicketRegistryDaoImpl
    val instanceClass = classOf[com.avast.web.dao.cass.PersistentTicketRegistryDaoImpl]
  }
  class PersistentTicketRegistryDaoImplBuilder(instanceClass: Class[_]) extends SyringeBuilder[PersistentTicketRegistryDaoImplBuilder.instanceType](instanceClass) with com.avast.syringe.config.perspective.JMXRegistry[PersistentTicketRegistryDaoImplBuilder.instanceType] {

    def this() = this(PersistentTicketRegistryDaoImplBuilder.instanceClass)

    def set(propertyName: String, value: => Any) = inject(propertyName, value)
    def cassandraClusterProvider(value: => com.avast.syringe.config.perspective.Builder[_]) = inject("cassandraClusterProvider", value)
    def column_family(value: => juString) = inject("column_family", value)
    def columnName(value: => juString) = inject("columnName", value)
    def indexColumnName(value: => juString) = inject("indexColumnName", value)
    def keySpace(value: => juString) = inject("keySpace", value)
  }

  def newPersistentTicketRegistryDaoImpl: PersistentTicketRegistryDaoImplBuilder = new PersistentTicketRegistryDaoImplBuilder().initialize

  lazy val persistentTicketRegistryDaoImpl = __sm__(newPersistentTicketRegistryDaoImpl)

  object CacheDaoImplBuilder {
    type instanceType = com.avast.web.dao.cass.CacheDaoImpl
    val instanceClass = classOf[com.avast.web.dao.cass.CacheDaoImpl]
  }
  class CacheDaoImplBuilder(instanceClass: Class[_]) extends SyringeBuilder[CacheDaoImplBuilder.instanceType](instanceClass) with com.avast.syringe.config.perspective.JMXRegistry[CacheDaoImplBuilder.instanceType] {

    def this() = this(CacheDaoImplBuilder.instanceClass)

    def set(propertyName: String, value: => Any) = inject(propertyName, value)
    def cassandraClusterProvider(value: => com.avast.syringe.config.perspective.Builder[_]) = inject("cassandraClusterProvider", value)
    def cfName(value: => juString) = inject("cfName", value)
    def keySpace(value: => juString) = inject("keySpace", value)
  }

  def newCacheDaoImpl: CacheDaoImplBuilder = new CacheDaoImplBuilder().initialize

  lazy val cacheDaoImpl = __sm__(newCacheDaoImpl)

  object SSLHandlerConfigurationBuilder {
    type instanceType = com.avast.web.configuration.SSLHandlerConfiguration
    val instanceClass = classOf[com.avast.web.configuration.SSLHandlerConfiguration]
  }
  class SSLHandlerConfigurationBuilder(instanceClass: Class[_]) extends SyringeBuilder[SSLHandlerConfigurationBuilder.instanceType](instanceClass) with com.avast.syringe.config.perspective.JMXRegistry[SSLHandlerConfigurationBuilder.instanceType] {

    def this() = this(SSLHandlerConfigurationBuilder.instanceClass)

    def set(propertyName: String, value: => Any) = inject(propertyName, value)
    def algorithm(value: => juString) = inject("algorithm", value)
    def keystorePath(value: => juString) = inject("keystorePath", value)
    def keystorePassword(value: => juString) = inject("keystorePassword", value)
    def protocol(value: => juString) = inject("protocol", value)
    def enableRenegotiation(value: => Boolean) = inject("enableRenegotiation", value)
    def addToCiphers(value: => juString) = inject("ciphers", value)
    def keystoreType(value: => juString) = inject("keystoreType", value)
  }

  def newSSLHandlerConfiguration: SSLHandlerConfigurationBuilder = new SSLHandlerConfigurationBuilder().initialize

  lazy val sSLHandlerConfiguration = __sm__(newSSLHandlerConfiguration)

  object CookieConfigurationBuilder {
    type instanceType = com.avast.web.configuration.CookieConfiguration
    val instanceClass = classOf[com.avast.web.configuration.CookieConfiguration]
  }
  class CookieConfigurationBuilder(instanceClass: Class[_]) extends SyringeBuilder[CookieConfigurationBuilder.instanceType](instanceClass) with com.avast.syringe.config.perspective.JMXRegistry[CookieConfigurationBuilder.instanceType] {

    def this() = this(CookieConfigurationBuilder.instanceClass)

    def set(propertyName: String, value: => Any) = inject(propertyName, value)
    def maxAge(value: => Int) = inject("maxAge", value)
    def cookiePath(value: => juString) = inject("cookiePath", value)
    def cookieName(value: => juString) = inject("cookieName", value)
    def cookieSecure(value: => Boolean) = inject("cookieSecure", value)
    def cookieDomain(value: => juString) = inject("cookieDomain", value)
    def httpOnly(value: => Boolean) = inject("httpOnly", value)
  }

  def newCookieConfiguration: CookieConfigurationBuilder = new CookieConfigurationBuilder().initialize

  lazy val cookieConfiguration = __sm__(newCookieConfiguration)

  object CombinedStaticContentLoadModuleBuilder {
    type instanceType = com.avast.web.CombinedStaticContentLoadModule
    val instanceClass = classOf[com.avast.web.CombinedStaticContentLoadModule]
  }
  class CombinedStaticContentLoadModuleBuilder(instanceClass: Class[_]) extends SyringeBuilder[CombinedStaticContentLoadModuleBuilder.instanceType](instanceClass) with com.avast.syringe.config.perspective.JMXRegistry[CombinedStaticContentLoadModuleBuilder.instanceType] {

    def this() = this(CombinedStaticContentLoadModuleBuilder.instanceClass)

    def set(propertyName: String, value: => Any) = inject(propertyName, value)
    def addToModules(value: => com.avast.syringe.config.perspective.Builder[_]) = inject("modules", value)
  }

  def newCombinedStaticContentLoadModule: CombinedStaticContentLoadModuleBuilder = new CombinedStaticContentLoadModuleBuilder().initialize

  lazy val combinedStaticContentLoadModule = __sm__(newCombinedStaticContentLoadModule)

  object PersistentWriteThroughCacheImplBuilder {
    type instanceType = com.avast.web.cache.impl.PersistentWriteThroughCacheImpl[_,_,_]
    val instanceClass = classOf[com.avast.web.cache.impl.PersistentWriteThroughCacheImpl[_,_,_]]
  }
  class PersistentWriteThroughCacheImplBuilder(instanceClass: Class[_]) extends SyringeBuilder[PersistentWriteThroughCacheImplBuilder.instanceType](instanceClass) with com.avast.syringe.config.perspective.JMXRegistry[PersistentWriteThroughCacheImplBuilder.instanceType] {

    def this() = this(PersistentWriteThroughCacheImplBuilder.instanceClass)

    def set(propertyName: String, value: => Any) = inject(propertyName, value)
    def cacheManager(value: => com.avast.syringe.config.perspective.Builder[_]) = inject("cacheManager", value)
    def persistentCacheDao(value: => com.avast.syringe.config.perspective.Builder[_]) = inject("persistentCacheDao", value)
    def useCache(value: => Boolean) = inject("useCache", value)
  }

  def newPersistentWriteThroughCacheImpl: PersistentWriteThroughCacheImplBuilder = new PersistentWriteThroughCacheImplBuilder().initialize

  lazy val persistentWriteThroughCacheImpl = __sm__(newPersistentWriteThroughCacheImpl)

  object InfinispanCacheManagerImplBuilder {
    type instanceType = com.avast.web.cache.impl.InfinispanCacheManagerImpl[_,_]
    val instanceClass = classOf[com.avast.web.cache.impl.InfinispanCacheManagerImpl[_,_]]
  }
  class InfinispanCacheManagerImplBuilder(instanceClass: Class[_]) extends SyringeBuilder[InfinispanCacheManagerImplBuilder.instanceType](instanceClass) with com.avast.syringe.config.perspective.JMXRegistry[InfinispanCacheManagerImplBuilder.instanceType] {

    def this() = this(InfinispanCacheManagerImplBuilder.instanceClass)

    def set(propertyName: String, value: => Any) = inject(propertyName, value)
    def cacheName(value: => juString) = inject("cacheName", value)
    def defaultCacheManager(value: => com.avast.syringe.config.perspective.Builder[_]) = inject("defaultCacheManager", value)
  }

  def newInfinispanCacheManagerImpl: InfinispanCacheManagerImplBuilder = new InfinispanCacheManagerImplBuilder().initialize

  lazy val infinispanCacheManagerImpl = __sm__(newInfinispanCacheManagerImpl)

  object BrowserTemplateMappingBuilder {
    type instanceType = com.avast.web.BrowserTemplateMapping
    val instanceClass = classOf[com.avast.web.BrowserTemplateMapping]
  }
  class BrowserTemplateMappingBuilder(instanceClass: Class[_]) extends SyringeBuilder[BrowserTemplateMappingBuilder.instanceType](instanceClass) with com.avast.syringe.config.perspective.JMXRegistry[BrowserTemplateMappingBuilder.instanceType] {

    def this() = this(BrowserTemplateMappingBuilder.instanceClass)

    def set(propertyName: String, value: => Any) = inject(propertyName, value)
    def putToBrowserToFolderMapping(key: => juString, value: => juString) = inject("browserToFolderMapping", key, value)
  }

  def newBrowserTemplateMapping: BrowserTemplateMappingBuilder = new BrowserTemplateMappingBuilder().initialize

  lazy val browserTemplateMapping = __sm__(newBrowserTemplateMapping)

  object SSLHandlerFactoryBuilder {
    type instanceType = com.avast.syringe.Provider[org.jboss.netty.handler.ssl.SslHandler]
    val instanceClass = classOf[com.avast.ssl.SSLHandlerFactory]
  }
  class SSLHandlerFactoryBuilder(instanceClass: Class[_]) extends SyringeBuilder[SSLHandlerFactoryBuilder.instanceType](instanceClass) {

    def this() = this(SSLHandlerFactoryBuilder.instanceClass)

    def set(propertyName: String, value: => Any) = inject(propertyName, value)
    def conf(value: => com.avast.syringe.config.perspective.Builder[_]) = inject("conf", value)
  }

  def newSSLHandlerFactory: SSLHandlerFactoryBuilder = new SSLHandlerFactoryBuilder().initialize

  lazy val sSLHandlerFactory = __sm__(newSSLHandlerFactory)

  object StandardEmailDispatcherBuilder {
    type instanceType = com.avast.mail.StandardEmailDispatcher
    val instanceClass = classOf[com.avast.mail.StandardEmailDispatcher]
  }
  class StandardEmailDispatcherBuilder(instanceClass: Class[_]) extends SyringeBuilder[StandardEmailDispatcherBuilder.instanceType](instanceClass) {

    def this() = this(StandardEmailDispatcherBuilder.instanceClass)

    def set(propertyName: String, value: => Any) = inject(propertyName, value)
    def emailConfiguration(value: => com.avast.syringe.config.perspective.Builder[_]) = inject("emailConfiguration", value)
  }

  def newStandardEmailDispatcher: StandardEmailDispatcherBuilder = new StandardEmailDispatcherBuilder().initialize

  lazy val standardEmailDispatcher = __sm__(newStandardEmailDispatcher)

  object EmailConfigurationBuilder {
    type instanceType = com.avast.mail.EmailConfiguration
    val instanceClass = classOf[com.avast.mail.EmailConfiguration]
  }
  class EmailConfigurationBuilder(instanceClass: Class[_]) extends SyringeBuilder[EmailConfigurationBuilder.instanceType](instanceClass) {

    def this() = this(EmailConfigurationBuilder.instanceClass)

    def set(propertyName: String, value: => Any) = inject(propertyName, value)
    def smtpHost(value: => juString) = inject("smtpHost", value)
    def username(value: => juString) = inject("username", value)
    def password(value: => juString) = inject("password", value)
    def port(value: => Int) = inject("port", value)
    def mailSmtpAuth(value: => juString) = inject("mailSmtpAuth", value)
    def emailProtocol(value: => juString) = inject("emailProtocol", value)
    def startTls(value: => Boolean) = inject("startTls", value)
    def sslEnabled(value: => Boolean) = inject("sslEnabled", value)
    def emailMessagePath(value: => juString) = inject("emailMessagePath", value)
    def commonFrom(value: => juString) = inject("commonFrom", value)
    def commonFromText(value: => juString) = inject("commonFromText", value)
    def timeout(value: => Int) = inject("timeout", value)
  }

  def newEmailConfiguration: EmailConfigurationBuilder = new EmailConfigurationBuilder().initialize

  lazy val emailConfiguration = __sm__(newEmailConfiguration)
}
