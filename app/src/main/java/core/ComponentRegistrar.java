package core;

/** Registers a library's components; handed to createComponentFactory by its caller. */
public interface ComponentRegistrar {
}
