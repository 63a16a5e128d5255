// Stand-in for Mojang's codec library (DynamicOps): the context object passed through every
// decode and encode. The codecs here work on JSON only, so it carries no operations; a subclass
// (e.g. RegistryOps) can carry extra context such as a registry lookup.
package com.mojang.serialization;

public interface DynamicOps<T> {
}
