package com.avast.jmx;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.ObjectName;
import javax.management.ReflectionException;

/**
 * Stand-in for the JMX helper library (not published): exposes an object's {@link JMXProperty}
 * fields as the read-only attributes of an MBean in the platform MBeanServer.
 */
public class MyDynamicBean implements DynamicMBean {
    private static final AtomicLong instances = new AtomicLong();

    private final Object target;
    private final Map<String, Field> fields = new LinkedHashMap<String, Field>();

    private MyDynamicBean(Object target) {
        this.target = target;
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (field.isAnnotationPresent(JMXProperty.class)) {
                    field.setAccessible(true);
                    fields.put(field.getName(), field);
                }
            }
        }
    }

    /**
     * Registers the object under a name unique to it; a failure only leaves it unexposed.
     */
    public static void exposeAndRegisterSilently(Object object) {
        try {
            ObjectName name = new ObjectName("com.avast.jmx:type=" + object.getClass().getName() + ",instance=" + instances.incrementAndGet());
            ManagementFactory.getPlatformMBeanServer().registerMBean(new MyDynamicBean(object), name);
        } catch (Exception | LinkageError e) {
            // exposing is best effort
        }
    }

    @Override
    public Object getAttribute(String attribute) throws AttributeNotFoundException, ReflectionException {
        Field field = fields.get(attribute);
        if (field == null) {
            throw new AttributeNotFoundException(attribute);
        }
        try {
            return field.get(target);
        } catch (IllegalAccessException e) {
            throw new ReflectionException(e);
        }
    }

    @Override
    public void setAttribute(Attribute attribute) throws AttributeNotFoundException {
        throw new AttributeNotFoundException(attribute.getName() + " is read-only");
    }

    @Override
    public AttributeList getAttributes(String[] attributes) {
        AttributeList result = new AttributeList();
        for (String attribute : attributes) {
            try {
                result.add(new Attribute(attribute, getAttribute(attribute)));
            } catch (Exception e) {
                // left out, as the interface asks
            }
        }
        return result;
    }

    @Override
    public AttributeList setAttributes(AttributeList attributes) {
        return new AttributeList();
    }

    @Override
    public Object invoke(String actionName, Object[] params, String[] signature) throws ReflectionException {
        throw new ReflectionException(new NoSuchMethodException(actionName));
    }

    @Override
    public MBeanInfo getMBeanInfo() {
        List<MBeanAttributeInfo> attributes = new ArrayList<MBeanAttributeInfo>();
        for (Field field : fields.values()) {
            attributes.add(new MBeanAttributeInfo(field.getName(), field.getType().getName(), field.getName(), true, false, false));
        }
        return new MBeanInfo(target.getClass().getName(), "JMX properties of " + target.getClass().getName(),
                attributes.toArray(new MBeanAttributeInfo[0]), null, null, null);
    }
}
