/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package mivilor;

public class digmainBeanInfo{
}
