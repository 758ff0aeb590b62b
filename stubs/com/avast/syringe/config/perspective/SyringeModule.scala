package com.avast.syringe.config.perspective

import java.lang.reflect.{Field, InvocationTargetException, Modifier}
import javax.annotation.PostConstruct

import com.avast.syringe.config.ConfigProperty

import scala.collection.mutable

/*
 * Stand-in for the DI container's Scala perspective (the container is not published): the
 * builders that a generated module such as WebCommonModule declares, and the container's work of
 * building them: fields set by name, lists, arrays and maps filled, nested builders built,
 * required properties checked and @PostConstruct methods run.
 */

/** Describes how to make one instance. */
trait Builder[+T] {
  def build: T
}

/** Mixed into the builders of beans that the container may expose over JMX; adds nothing here. */
trait JMXRegistry[T] extends Builder[T]

trait SyringeModule {

  class SyringeBuilder[T](instanceClass: Class[_]) extends Builder[T] {

    private val values = mutable.LinkedHashMap[String, mutable.Buffer[() => Any]]()
    private val entries = mutable.LinkedHashMap[String, mutable.Buffer[(() => Any, () => Any)]]()
    private[perspective] var singleton = false
    private var instance: Option[T] = None

    /** Sets a property; repeated calls on a list or array property add elements. */
    def inject(name: String, value: => Any): this.type = {
      values.getOrElseUpdate(name, mutable.Buffer()) += (() => value)
      this
    }

    /** Puts an entry into a map property. */
    def inject(name: String, key: => Any, value: => Any): this.type = {
      entries.getOrElseUpdate(name, mutable.Buffer()) += ((() => key, () => value))
      this
    }

    def initialize: this.type = this

    def build: T = synchronized {
      instance.getOrElse {
        val created = create()
        if (singleton) instance = Some(created)
        created
      }
    }

    private def create(): T = {
      val constructor = instanceClass.getDeclaredConstructor()
      constructor.setAccessible(true)
      val target = constructor.newInstance().asInstanceOf[AnyRef]
      for ((name, thunks) <- values) {
        val field = findField(name)
        val elements = thunks.map(thunk => resolve(thunk()))
        val fieldType = field.getType
        if (classOf[java.util.Collection[_]].isAssignableFrom(fieldType)) {
          val list = new java.util.ArrayList[Any]()
          elements.foreach(list.add)
          field.set(target, list)
        } else if (fieldType.isArray) {
          val array = java.lang.reflect.Array.newInstance(fieldType.getComponentType, elements.size)
          for ((element, index) <- elements.zipWithIndex) java.lang.reflect.Array.set(array, index, element)
          field.set(target, array)
        } else {
          field.set(target, elements.last)
        }
      }
      for ((name, pairs) <- entries) {
        val map = new java.util.LinkedHashMap[Any, Any]()
        for ((key, value) <- pairs) map.put(resolve(key()), resolve(value()))
        findField(name).set(target, map)
      }
      for (field <- hierarchy.flatMap(_.getDeclaredFields)) {
        val property = field.getAnnotation(classOf[ConfigProperty])
        val name = field.getName
        if (property != null && !property.optional && !values.contains(name) && !entries.contains(name)) {
          throw new IllegalStateException(s"Required property '$name' of ${instanceClass.getName} is not set")
        }
      }
      runPostConstruct(target)
      target.asInstanceOf[T]
    }

    /** The class and its superclasses, the topmost first. */
    private def hierarchy: List[Class[_]] =
      Iterator.iterate[Class[_]](instanceClass)(_.getSuperclass).takeWhile(_ != null).toList.reverse

    private def findField(name: String): Field = {
      val field = hierarchy.reverse.flatMap(_.getDeclaredFields).find(f => f.getName == name && !Modifier.isStatic(f.getModifiers))
        .getOrElse(throw new IllegalArgumentException(s"${instanceClass.getName} has no property '$name'"))
      field.setAccessible(true)
      field
    }

    private def resolve(value: Any): Any = value match {
      case builder: Builder[_] => builder.build
      case other => other
    }

    private def runPostConstruct(target: AnyRef): Unit = {
      val done = mutable.Set[String]()
      for (method <- hierarchy.flatMap(_.getDeclaredMethods) if method.isAnnotationPresent(classOf[PostConstruct]) && done.add(method.getName)) {
        method.setAccessible(true)
        try method.invoke(target)
        catch {
          case e: InvocationTargetException => throw e.getCause
        }
      }
    }
  }

  /** Makes the builder a module singleton: it builds one instance, however often it is built. */
  def __sm__[B <: SyringeBuilder[_]](builder: B): B = {
    builder.singleton = true
    builder
  }
}
