package dispatch

typealias Dispatcher = io.flutter.plugin.common.BasicMessageChannel<Any?>
