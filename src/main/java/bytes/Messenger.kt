package bytes

typealias Messenger = io.flutter.plugin.common.BinaryMessenger

typealias PermissionResultListener = io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener
