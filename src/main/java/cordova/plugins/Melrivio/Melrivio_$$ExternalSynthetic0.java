package cordova.plugins.Melrivio;
