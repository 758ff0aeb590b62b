/*
 * Checks that the SSL handler factory built through WebCommonModule's builders yields a
 * server-mode engine limited to the one configured cipher suite, and that a wrong keystore
 * password fails with IOException. Each run first generates a fresh PKCS12 keystore with the JDK's
 * keytool inside a JUnit temporary folder, then builds a new module per factory call.
 */
package com.avast.ssl

import java.io.{File, IOException}

import com.avast.web.WebCommonModule
import org.junit.Assert._
import org.junit.rules.TemporaryFolder
import org.junit.{Rule, Test}

import scala.annotation.meta.getter

class SSLHandlerFactoryTest {
  private val cipher = "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256"

  // JUnit reads rules only from public fields or methods, and a Scala val's field is private, so
  // @getter moves the Rule annotation onto the generated accessor.
  @(Rule @getter) val folder = new TemporaryFolder

  /** A PKCS12 keystore with a self-signed key, made by the JDK's keytool. */
  private def keystore(): File = {
    val file = new File(folder.getRoot, "server.p12")
    // keytool is taken from java.home so it matches the running JDK. inheritIO sends its output to
    // the test's console.
    val keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath, "-genkeypair",
      "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-validity", "1",
      "-storetype", "PKCS12", "-keystore", file.getPath, "-storepass", "secret123", "-keypass", "secret123")
      .inheritIO().start()
    // A non-zero exit fails here, before the factory tries to open a keystore that was never
    // written.
    assertEquals(0, keytool.waitFor())
    file
  }

  /**
   * Each call creates a new anonymous module, so the two factories in the test share no builder
   * state.
   */
  private def factory(keystorePath: String, password: String) = new WebCommonModule {
    sSLHandlerConfiguration.keystorePath(keystorePath).keystorePassword(password).keystoreType("PKCS12")
      .protocol("TLSv1.2").enableRenegotiation(false).addToCiphers(cipher)
    sSLHandlerFactory.conf(sSLHandlerConfiguration)
  }.sSLHandlerFactory.build

  @Test def makesAServerHandlerWithTheConfiguredCiphers(): Unit = {
    val path = keystore().getPath
    val engine = factory(path, "secret123").getInstance.getEngine
    assertFalse(engine.getUseClientMode)
    assertArrayEquals(Array[AnyRef](cipher), engine.getEnabledCipherSuites.asInstanceOf[Array[AnyRef]])
    // The lambda covers both build and getInstance, so the IOException may come from either step.
    assertThrows(classOf[IOException], () => factory(path, "wrong").getInstance)
  }
}
