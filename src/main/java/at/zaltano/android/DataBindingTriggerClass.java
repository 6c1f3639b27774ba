/*
 * Declares an empty public class with no fields, methods or constructors.
 */
package at.zaltano.android;

public class DataBindingTriggerClass {

}
