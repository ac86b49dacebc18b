public final class ExtendedState extends Fighter {

   /**
    * This class adds only an owner reference and defines no behavior of its own.
    */
   Fighter owner;
}
