// Stand-in for React Native's release levels (com.facebook.react.common): not rebuilt here.
package com.facebook.react.common

enum class ReleaseLevel { EXPERIMENTAL, CANARY, STABLE }
