/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.gmail.ek9852.photoalbum.lite;

class EmptyPlaceholder {

}
