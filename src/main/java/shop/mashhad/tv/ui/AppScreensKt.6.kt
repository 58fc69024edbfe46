package shop.mashhad.tv.ui
