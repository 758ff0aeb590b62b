package com.avast.web;

/**
 * Where a template lies: a base folder and the template's path below it.
 */
public class TemplateLocation {

    /**
     * The folder of the library's own views.
     */
    public static final String DEFAULT_BASE = "templates";

    private final String base;
    private final String path;

    public TemplateLocation(String base, String path) {
        this.base = base;
        this.path = path;
    }

    public static TemplateLocation getDefault(String path) {
        return new TemplateLocation(DEFAULT_BASE, path);
    }

    public String getBase() {
        return base;
    }

    public String getPath() {
        return path;
    }

    /**
     * The template name to load, e.g. "templates/mobile/index.ftl".
     */
    public String evaluate() {
        return base.isEmpty() ? path : base + "/" + path;
    }

    @Override
    public String toString() {
        return evaluate();
    }
}
