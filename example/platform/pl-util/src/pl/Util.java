package pl; public class Util {}
