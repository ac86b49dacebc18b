public final class ExtendedState extends Fighter {

   /**
    * This class adds only a delegate reference and defines no behavior of its own.
    */
   Fighter delegate;
}
