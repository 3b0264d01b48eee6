package ab; public class Ab {}
