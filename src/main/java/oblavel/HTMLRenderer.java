package oblavel;

/**
 * Declares an empty public class with no fields or methods, only the default constructor.
 */
public class HTMLRenderer {

}
