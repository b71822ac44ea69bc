/*
 * A class with no members, holding no state or behaviour.
 */
package net.vellaren.file.tools;

public class DiffTextFile {
}
