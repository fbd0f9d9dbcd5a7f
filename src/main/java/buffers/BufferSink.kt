package buffers

typealias BufferSink = io.flutter.plugin.common.BinaryMessenger.BinaryReply
