/*
 * Declares a package-private class with no members.
 */
package com.gmail.ek9852.photoalbum.lite;

class EmptyStub
{

}
