This is their last wave in this world. Hold the line!
