// Placeholder for the home page bundle (toolChoose): the Weex stand-in renders a page without reading its script.
