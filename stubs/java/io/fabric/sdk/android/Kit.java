// Stand-in for the Fabric SDK's Kit (outside code that can't be had here): the base type of the
// add-ons handed to Fabric.with(). It carries nothing.
package io.fabric.sdk.android;

public abstract class Kit {
}
