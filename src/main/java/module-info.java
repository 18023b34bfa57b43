/**
 * Declares a module that requires java.xml and jdk.unsupported and exports one package.
 */
module io.github.classgraph {
    requires java.xml;
    requires jdk.unsupported;

    exports io.github.classgraph;
}
