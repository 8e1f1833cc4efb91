// Stand-in for LightCompressor's settings (see VideoCompressor), which the copy ignores.
package com.abedelazizshe.lightcompressorlibrary.config

import com.abedelazizshe.lightcompressorlibrary.VideoQuality

class Configuration(quality: VideoQuality, frameRate: Int?, isMinBitrateCheckEnabled: Boolean)
